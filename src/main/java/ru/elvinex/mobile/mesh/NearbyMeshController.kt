package ru.elvinex.mobile.mesh

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject
import ru.elvinex.mobile.data.OutboxItem

/**
 * Сеть рядом без сервера: телефоны в одной локальной сети (Wi‑Fi, точка доступа) находят друг друга
 * UDP-маяками и передают сообщения напрямую.
 * Маяк {type:"hello", nodeId, nick} уходит раз в [BEACON_MS] на широковещательные адреса сети и на
 * 127.0.0.1, на каждый порт диапазона [PORT_BASE]…+[PORT_COUNT]; сокет занимает первый свободный
 * порт диапазона, так что на одном устройстве уживаются несколько узлов.
 * Остальные пакеты — JSON вида {type:"chat_text", fromNodeId, fromNick, text, clientMessageId} —
 * уходят в [onMessage] с nodeId отправителя.
 */
class NearbyMeshController(
    private val context: Context,
    private val nodeId: String,
    private val nick: String,
    private val onPeers: (Set<String>) -> Unit,
    private val onStatus: (String) -> Unit,
    private val onMessage: (String, JSONObject) -> Unit,
    private val requestPermissions: (Array<String>) -> Unit = {},
) {
    private class Peer(val nodeId: String, val nick: String, val address: InetSocketAddress, val seenAt: Long)

    private val running = AtomicBoolean(false)
    private val peers = ConcurrentHashMap<String, Peer>()
    private var socket: DatagramSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    fun start() {
        if (!running.compareAndSet(false, true)) return
        // Без этой блокировки Wi‑Fi многих телефонов отбрасывает широковещательные пакеты.
        val missing = PERMISSIONS.filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray())
        multicastLock = runCatching {
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createMulticastLock("elvinex-mesh")
                ?.apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        val ds = (0 until PORT_COUNT).firstNotNullOfOrNull { i ->
            runCatching {
                DatagramSocket(null).apply {
                    reuseAddress = false
                    broadcast = true
                    bind(InetSocketAddress(PORT_BASE + i))
                }
            }.getOrNull()
        }
        if (ds == null) {
            running.set(false)
            onStatus("Сеть рядом недоступна")
            return
        }
        socket = ds
        onStatus("Поиск устройств рядом…")
        thread(name = "elvinex-mesh-rx", isDaemon = true) { receiveLoop(ds) }
        thread(name = "elvinex-mesh-beacon", isDaemon = true) {
            val hello = JSONObject().put("type", "hello").put("nodeId", nodeId).put("nick", nick).toString()
            while (running.get()) {
                broadcast(ds, hello.toByteArray())
                dropStalePeers()
                try {
                    Thread.sleep(BEACON_MS)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
    }

    fun stop() {
        // The flag goes first: close() makes receive() throw, and the loops then end.
        running.set(false)
        runCatching { socket?.close() }
        socket = null
        runCatching { multicastLock?.release() }
        multicastLock = null
        peers.clear()
    }

    /**
     * Sends a chat text to the peer whose nick matches [nickname] or whose nodeId is in [peerEmail].
     * Returns false when no such peer is in reach; true once the packet is handed to the network.
     */
    fun sendChatText(peerEmail: String, nickname: String, item: OutboxItem): Boolean {
        val ds = socket ?: return false
        val nickNeedle = nickname.removePrefix("@")
        val peer = peers.values.firstOrNull { p ->
            (nickNeedle.isNotBlank() && p.nick.equals(nickNeedle, ignoreCase = true)) ||
                (peerEmail.isNotBlank() && peerEmail.contains(p.nodeId, ignoreCase = true))
        } ?: return false
        val bytes = JSONObject()
            .put("type", "chat_text")
            .put("fromNodeId", nodeId)
            .put("fromNick", nick)
            .put("text", item.text)
            .put("clientMessageId", item.id)
            .toString()
            .toByteArray()
        // The send leaves the caller's (main) thread, where Android forbids network calls.
        thread(isDaemon = true) {
            runCatching { ds.send(DatagramPacket(bytes, bytes.size, peer.address)) }
        }
        return true
    }

    private fun receiveLoop(ds: DatagramSocket) {
        val buf = ByteArray(64 * 1024)
        while (running.get()) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                ds.receive(packet)
            } catch (_: Exception) {
                break
            }
            // Unreadable packets are dropped; so are this node's own beacons.
            val json = runCatching { JSONObject(String(packet.data, 0, packet.length)) }.getOrNull() ?: continue
            if (json.optString("type") == "hello") {
                val id = json.optString("nodeId").trim()
                if (id.isBlank() || id == nodeId) continue
                val known = peers.put(id, Peer(id, json.optString("nick"), InetSocketAddress(packet.address, packet.port), System.currentTimeMillis()))
                if (known == null) peersChanged()
            } else {
                val from = json.optString("fromNodeId").trim()
                if (from == nodeId) continue
                onMessage(from, json)
            }
        }
    }

    private fun broadcast(ds: DatagramSocket, bytes: ByteArray) {
        val targets = buildSet {
            add(InetAddress.getLoopbackAddress())
            runCatching {
                for (nif in NetworkInterface.getNetworkInterfaces()) {
                    if (!nif.isUp || nif.isLoopback) continue
                    nif.interfaceAddresses.mapNotNullTo(this) { it.broadcast }
                }
            }
        }
        for (address in targets) {
            for (i in 0 until PORT_COUNT) {
                runCatching { ds.send(DatagramPacket(bytes, bytes.size, address, PORT_BASE + i)) }
            }
        }
    }

    private fun dropStalePeers() {
        val now = System.currentTimeMillis()
        if (peers.values.removeIf { now - it.seenAt > PEER_TTL_MS }) peersChanged()
    }

    private fun peersChanged() {
        if (!running.get()) return
        val names = peers.values.map { it.nick.ifBlank { it.nodeId } }.toSet()
        onPeers(names)
        onStatus(if (names.isEmpty()) "Рядом никого" else "Рядом: ${names.size}")
    }

    companion object {
        private const val PORT_BASE = 45870
        private const val PORT_COUNT = 16
        private const val BEACON_MS = 1_500L
        private const val PEER_TTL_MS = 6_000L
        private val PERMISSIONS = listOf(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE)
    }
}
