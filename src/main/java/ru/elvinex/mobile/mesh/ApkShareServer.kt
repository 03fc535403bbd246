/*
 * Serves this app's own installed package over a small hand-written HTTP/1.1 server bound to all
 * interfaces, and can also hand it to the system share sheet. start and refresh copy the package
 * into the cache through resolveApkFile, pick a hotspot address with hotspotIpv4, open the
 * listening socket once through ensureServer and return a ShareInfo with the link and hash. An
 * accept loop on a daemon thread starts one daemon thread per connection. Each of those threads
 * reads the request line, routes by path and writes a redirect, the install JSON, the APK or a
 * 404. The running flag is shared between stop and the accept loop, and closing the socket is what
 * ends that loop.
 */
package ru.elvinex.mobile.mesh

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import ru.elvinex.mobile.data.NodeIdentity

/**
 * Раздаёт APK по локальной сети (точка Wi‑Fi этого телефона).
 * Второй телефон: QR → http://IP:8765/apk/{nodeId}/ABSOLUT.apk
 */
class ApkShareServer(
    private val context: Context,
    private val identity: NodeIdentity,
    private val port: Int = DEFAULT_PORT,
) {
    /**
     * Set by ensureServer and cleared by stop; the accept thread holds its own reference to the
     * same socket.
     */
    private var server: ServerSocket? = null
    private var worker: Thread? = null
    /**
     * Blocks a second listener from opening, and is read by the accept loop on another thread,
     * hence atomic.
     */
    private val running = AtomicBoolean(false)

    /**
     * Result of start/refresh: the base URL, the QR link, the chosen IP, and the hex SHA-256 and
     * byte size of the served copy, plus a hint shown to the user.
     */
    data class ShareInfo(
        val baseUrl: String,
        val qrPayload: String,
        val localIp: String,
        val apkSha256: String,
        val apkSize: Long,
        val hint: String,
    )

    val isRunning: Boolean get() = running.get()

    /**
     * Returns null when there is no usable APK copy or no hotspot address, and in that case no
     * socket is opened.
     */
    fun start(): ShareInfo? {
        val apk = resolveApkFile() ?: return null
        val ip = hotspotIpv4() ?: return null
        ensureServer(apk)
        return buildInfo(ip, apk)
    }

    /** Пересчитать IP/QR после включения точки доступа (порт мог быть уже открыт). */
    fun refresh(): ShareInfo? {
        // Runs the same steps as start, but ensureServer returns early while the server runs, so
        // only the IP, link and hash are recomputed.
        val apk = resolveApkFile() ?: return null
        val ip = hotspotIpv4() ?: return null
        ensureServer(apk)
        return buildInfo(ip, apk)
    }

    fun stop() {
        // Clearing the flag first lets the accept loop exit once close makes accept throw; threads
        // already serving a client run until they finish.
        running.set(false)
        runCatching { server?.close() }
        server = null
        worker = null
    }

    /** Системный «Поделиться» — копию файла и install.json видно со второго телефона. */
    fun shareApkViaSheet(activityContext: Context): Boolean {
        // Returns false only when no APK copy exists; otherwise it always launches the chooser.
        val apk = resolveApkFile() ?: return false
        val namedApk = File(context.cacheDir, apkFileName())
        // Re-copies under the node-ID name when the file is missing or differs in size; copy
        // errors are swallowed, and the check below then falls back to the unrenamed cache copy.
        runCatching {
            if (!namedApk.exists() || namedApk.length() != apk.length()) {
                apk.copyTo(namedApk, overwrite = true)
            }
        }
        val apkFile = namedApk.takeIf { it.isFile && it.length() > 1000L } ?: apk
        val jsonFile = File(context.cacheDir, "elvinex-install.json")
        jsonFile.writeText(installJson().toString())

        // getUriForFile throws unless this authority's provider covers the cache directory.
        val authority = "${context.packageName}.fileprovider"
        val apkUri = FileProvider.getUriForFile(activityContext, authority, apkFile)
        val jsonUri = FileProvider.getUriForFile(activityContext, authority, jsonFile)
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "*/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(apkUri, jsonUri))
            putExtra(Intent.EXTRA_SUBJECT, "ABSOLUT")
            putExtra(
                Intent.EXTRA_TEXT,
                "Установите ABSOLUT — файл с этого телефона, ID в имени.",
            )
            // Lets the receiving app read both content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activityContext.startActivity(Intent.createChooser(intent, "Передать ABSOLUT с этого телефона"))
        return true
    }

    private fun ensureServer(apk: File) {
        if (running.get()) return
        val ss = ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"))
        server = ss
        running.set(true)
        worker = thread(name = "elvinex-apk-share", isDaemon = true) {
            // Any exception from accept ends the loop, including the one raised after stop closes
            // the socket.
            while (running.get()) {
                try {
                    val socket = ss.accept()
                    // Each client gets its own thread, so a slow download never holds up accept.
                    thread(isDaemon = true) { handle(socket, apk) }
                } catch (e: Exception) {
                    break
                }
            }
        }
    }

    /**
     * For example, nodeId abc gives ABSOLUT__p__abc.apk.
     */
    private fun apkFileName(): String =
        "ABSOLUT__p__${identity.nodeId}.apk"

    private fun buildInfo(ip: String, apk: File): ShareInfo {
        // Hashes the whole file on the caller's thread at every start and refresh.
        val sha = sha256(apk)
        val base = "http://$ip:$port"
        val qrPayload = "$base/apk/${identity.nodeId}/ABSOLUT.apk"
        return ShareInfo(
            baseUrl = base,
            qrPayload = qrPayload,
            localIp = ip,
            apkSha256 = sha,
            apkSize = apk.length(),
            hint = "Точка доступа этого телефона ($ip). Второй телефон подключается к ней и качает APK отсюда.",
        )
    }

    private fun handle(socket: Socket, apk: File) {
        // If the client stays silent for 180 seconds, a read throws; the catch absorbs it and the
        // socket is closed.
        socket.soTimeout = 180_000
        try {
            val input = BufferedInputStream(socket.getInputStream())
            val requestLine = readRequestLine(input) ?: return
            // For the line "GET /apk/x?y=1 HTTP/1.1" the raw path is /apk/x?y=1, and the next step
            // cuts it to /apk/x. A blank target becomes "/".
            val rawPath = requestLine.substringAfter(" ").substringBefore(" ").ifBlank { "/" }
            val path = rawPath.substringBefore('?').substringBefore('#')
            val out = BufferedOutputStream(socket.getOutputStream())
            // The branches are tested in order. The root and /i/ paths redirect to the APK link,
            // and any path beginning /install.json returns the JSON. Any /apk/ path or .apk suffix
            // returns the same file, whatever node ID the path contains.
            when {
                path == "/" || path.startsWith("/i/") -> writeRedirect(out, "/apk/${identity.nodeId}/ABSOLUT.apk")
                path == "/install.json" || path.startsWith("/install.json") ->
                    writeResponse(
                        out, 200, "application/octet-stream", installJson().toString().toByteArray(),
                        contentDisposition = "attachment; filename=\"elvinex-install.json\"",
                    )
                path.startsWith("/apk/") || path.endsWith(".apk") || path == "/ABSOLUT.apk" || path == "/app.apk" ->
                    writeFileResponse(out, apk)
                else -> writeResponse(out, 404, "text/plain; charset=utf-8", "Not found".toByteArray())
            }
            // The buffered bytes must go out before finally closes the socket.
            out.flush()
        } catch (e: Exception) {
            // соединение оборвалось — нормально для раздачи
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * Built fresh on every call from the identity, so it carries the current nodeId, chain and
     * depth.
     */
    private fun installJson() = JSONObject()
        .put("v", 1)
        .put("parentNodeId", identity.nodeId)
        .put("parentChain", JSONArray(identity.installChain))
        .put("pkg", context.packageName)
        .put("depth", identity.depth)
        .put("offline", true)
        .put("fromDevice", true)

    private fun writeRedirect(out: BufferedOutputStream, location: String) {
        val res = "HTTP/1.1 302 Found\r\n" +
            "Location: $location\r\n" +
            "Content-Length: 0\r\n" +
            "Connection: close\r\n\r\n"
        out.write(res.toByteArray(Charsets.US_ASCII))
    }

    private fun writeResponse(
        out: BufferedOutputStream,
        code: Int,
        mime: String,
        body: ByteArray,
        contentDisposition: String? = null,
    ) {
        // Adds the header line only when a disposition is given, otherwise nothing.
        val disposition = contentDisposition?.let { "Content-Disposition: $it\r\n" }.orEmpty()
        val head = "HTTP/1.1 $code OK\r\n" +
            "Content-Type: $mime\r\n" +
            "Content-Length: ${body.size}\r\n" +
            disposition +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.US_ASCII))
        out.write(body)
    }

    /**
     * Content-Length comes from the file size, and the body is then streamed in 64 KiB chunks so
     * the APK is never held whole in memory.
     */
    private fun writeFileResponse(out: BufferedOutputStream, file: File) {
        val downloadName = apkFileName()
        val head = "HTTP/1.1 200 OK\r\n" +
            "Content-Type: application/vnd.android.package-archive\r\n" +
            "Content-Length: ${file.length()}\r\n" +
            "Content-Disposition: attachment; filename=\"$downloadName\"\r\n" +
            "X-Content-Type-Options: nosniff\r\n" +
            "Cache-Control: no-store\r\n" +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.US_ASCII))
        file.inputStream().use { stream ->
            val buf = ByteArray(65536)
            var n: Int
            while (stream.read(buf).also { n = it } > 0) {
                out.write(buf, 0, n)
            }
        }
    }

    /**
     * Reads byte by byte and drops CR. It stops at LF, at end of stream, or once the text passes
     * 2048 characters, which is 2049 characters. Each byte is mapped straight to a char.
     */
    private fun readRequestLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) sb.append(c.toChar())
            if (sb.length > 2048) break
        }
        // Пропускаем заголовки до пустой строки (два перевода строки подряд) или конца потока
        var newlines = 0
        // A header line resets the count. "\r\n" after the last header brings it to two, so the
        // server replies only after the client has sent its headers.
        while (newlines < 2) {
            val b = input.read()
            if (b < 0) break
            when (b) {
                '\n'.code -> newlines++
                '\r'.code -> Unit
                else -> newlines = 0
            }
        }
        // A blank request line gives null, and handle then closes without a reply.
        return sb.toString().takeIf { it.isNotBlank() }
    }

    private fun resolveApkFile(): File? {
        // A cache copy is served rather than the installed file. It is re-copied when missing,
        // when its size differs or when it is older than the source. A missing source or any
        // exception falls back to an existing copy, and a copy of 1000 bytes or less counts as
        // absent.
        val cacheApk = File(context.cacheDir, "share-ABSOLUT.apk")
        return try {
            val source = File(context.applicationInfo.sourceDir)
            if (!source.isFile) {
                cacheApk.takeIf { it.isFile && it.length() > 1000L }
            } else {
                if (!cacheApk.isFile || cacheApk.length() != source.length() || cacheApk.lastModified() < source.lastModified()) {
                    source.copyTo(cacheApk, overwrite = true)
                }
                cacheApk.takeIf { it.isFile && it.length() > 1000L }
            }
        } catch (e: Exception) {
            cacheApk.takeIf { it.isFile && it.length() > 1000L }
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buf = ByteArray(8192)
            var n: Int
            while (stream.read(buf).also { n = it } > 0) digest.update(buf, 0, n)
        }
        // Two lowercase hex digits per byte, 64 characters in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val DEFAULT_PORT = 8765

        /** IP точки доступа Android (хотспот), а не клиента Wi‑Fi. */
        fun hotspotIpv4(): String? {
            data class Cand(val host: String, val score: Int)
            val candidates = mutableListOf<Cand>()

            // Returns null when the interfaces cannot be listed.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (nif in interfaces) {
                if (!nif.isUp || nif.isLoopback) continue
                val name = nif.name.lowercase()
                // By this test "ap0", "swlan0", "softap0" and "wlan1" count as access-point-like,
                // and "wlan0" does not.
                val looksLikeAp = name.contains("ap") ||
                    name.contains("swlan") ||
                    name.startsWith("softap") ||
                    name == "wlan1" ||
                    name == "wlan2"

                for (addr in nif.inetAddresses) {
                    if (addr !is Inet4Address || addr.isLoopbackAddress) continue
                    val host = addr.hostAddress ?: continue
                    // Link-local addresses are never offered.
                    if (host.startsWith("169.254.")) continue

                    if (isLanClientOnly(host, looksLikeAp)) continue

                    val score = when {
                        host == "192.168.43.1" -> 200
                        host.startsWith("192.168.43.") -> 160
                        host == "192.168.137.1" -> 150
                        host.startsWith("192.168.137.") -> 120
                        host.startsWith("192.168.49.") -> 140
                        host.startsWith("172.20.10.") -> 130
                        host.endsWith(".1") && looksLikeAp -> 110
                        looksLikeAp -> 80
                        else -> continue
                    }
                    candidates += Cand(host, score + if (looksLikeAp) 40 else 0)
                }
            }
            // An empty candidate list yields null, and start/refresh then return null. Of equal
            // scores, a host ending in ".1" (the hotspot gateway) wins.
            return candidates.maxWithOrNull(compareBy<Cand> { it.score }.thenBy { it.host.endsWith(".1") })?.host
        }

        /** Не показывать офисный Wi‑Fi клиента как «точку доступа». */
        private fun isLanClientOnly(host: String, looksLikeAp: Boolean): Boolean {
            // Access-point-like interfaces and the four listed ranges are never filtered.
            // Otherwise 192.168.0.x and 192.168.1.x are dropped, along with any other 192.168
            // address not ending in .1.
            if (looksLikeAp) return false
            if (host.startsWith("192.168.43.")) return false
            if (host.startsWith("192.168.49.")) return false
            if (host.startsWith("192.168.137.")) return false
            if (host.startsWith("172.20.10.")) return false
            if (host.startsWith("192.168.0.") || host.startsWith("192.168.1.")) return true
            if (host.startsWith("192.168.") && !host.endsWith(".1")) return true
            return false
        }

        /** Попытка открыть настройки хотспота (OEM‑пути). */
        fun openHotspotSettings(context: Context) {
            // The actions are tried in order and the first that starts wins; one that fails to
            // start is skipped. If none starts, nothing happens.
            val intents = listOf(
                Intent("android.settings.TETHER_SETTINGS"),
                Intent("com.android.settings.WIFI_TETHER_SETTINGS"),
                Intent(Settings.ACTION_WIRELESS_SETTINGS),
                Intent(Settings.ACTION_WIFI_SETTINGS),
            )
            for (intent in intents) {
                // NEW_TASK lets this start from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val ok = runCatching { context.startActivity(intent); true }.getOrDefault(false)
                if (ok) return
            }
        }
    }
}
