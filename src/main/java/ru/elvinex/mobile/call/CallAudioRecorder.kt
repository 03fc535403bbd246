/*
 * Records a call into a mono 16-bit PCM WAV file in the cache directory. start opens a new file
 * with a placeholder header. pushLocalPcm mixes each microphone chunk with the latest remote chunk
 * and appends it. pushRemotePcm stores that remote chunk and, when the microphone has been quiet
 * for over 250 ms, appends it directly. stop rewrites the header with the final size and returns
 * the file with its duration, or deletes it. The lock guards the file handle, the byte count and
 * the remote buffer, and the active flag makes the push methods do nothing outside start…stop.
 */
package ru.elvinex.mobile.call

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Запись в WAV 16-bit PCM: локальный микрофон, смешанный со входящим звуком.
 */
class CallAudioRecorder(context: Context) {

    private val appContext = context.applicationContext
    private val active = AtomicBoolean(false)
    private val lock = Any()
    private var raf: RandomAccessFile? = null
    private var file: File? = null
    private var startedAtMs = 0L
    private var dataBytes = 0L
    private var sampleRate = 48000
    private var channels = 1
    /**
     * Holds the latest remote chunk, already converted to mono; it is replaced whole and read by
     * pushLocalPcm for mixing.
     */
    @Volatile private var remoteMono: ShortArray = ShortArray(0)
    @Volatile private var lastLocalWriteAt = 0L

    val isRecording: Boolean get() = active.get()
    val startedAt: Long get() = startedAtMs

    fun start(preferredRate: Int = 48_000): Boolean {
        // Any earlier recording is discarded and its file deleted, so only one file is ever open.
        stop(discard = true)
        return try {
            val dir = File(appContext.cacheDir, "call-records").apply { mkdirs() }
            val out = File(dir, "rec-${System.currentTimeMillis()}.wav")
            val handle = RandomAccessFile(out, "rw")
            // Rates below 8000 are raised, e.g. 0 becomes 8000; writePcm16 later overwrites this
            // with the rate of incoming chunks.
            sampleRate = preferredRate.coerceAtLeast(8_000)
            channels = 1
            dataBytes = 0L
            // The 44-byte header is written with a data size of 0 so that audio follows it; stop
            // fills in the real sizes.
            writeWavHeader(handle, sampleRate, channels, 0L)
            raf = handle
            file = out
            startedAtMs = System.currentTimeMillis()
            remoteMono = ShortArray(0)
            active.set(true)
            true
        } catch (_: Exception) {
            cleanup()
            false
        }
    }

    fun pushLocalPcm(data: ByteArray, bitsPerSample: Int, rate: Int, channelCount: Int) {
        if (!active.get() || data.isEmpty()) return
        val localMono = toMonoPcm16(data, bitsPerSample, channelCount) ?: return
        val remote = synchronized(lock) { remoteMono }
        val mixed = ShortArray(localMono.size)
        for (i in mixed.indices) {
            // A shorter remote chunk repeats: with 960 local and 480 remote samples, sample 500
            // uses remote[20]. An empty remote leaves only the halved microphone signal.
            val r = if (remote.isEmpty()) 0 else remote[i % remote.size].toInt()
            // Averaging keeps the sum in range, e.g. 30000 and 20000 give 25000.
            val m = ((localMono[i] + r) / 2).coerceIn(-32768, 32767)
            mixed[i] = m.toShort()
        }
        lastLocalWriteAt = System.currentTimeMillis()
        writePcm16(mixed, rate)
    }

    fun pushRemotePcm(audioData: ByteBuffer, bitsPerSample: Int, rate: Int, channelCount: Int, numberOfFrames: Int) {
        if (!active.get() || numberOfFrames <= 0) return
        val bytes = ByteArray(audioData.remaining())
        // duplicate() copies the bytes without moving the caller's buffer position.
        audioData.duplicate().get(bytes)
        val mono = toMonoPcm16(bytes, bitsPerSample, channelCount) ?: return
        synchronized(lock) { remoteMono = mono }
        // Если локальный микрофон дольше 250 мс ничего не писал, пишем удалённый звук напрямую.
        val now = System.currentTimeMillis()
        if (mono.isNotEmpty() && now - lastLocalWriteAt > 250L) {
            writePcm16(mono, rate)
        }
    }

    fun stop(discard: Boolean): Pair<File, Long>? {
        // With nothing active and no open handle, there is nothing to finalize, so the fields are
        // just reset.
        if (!active.getAndSet(false) && raf == null) {
            cleanup()
            return null
        }
        val out = file
        val started = startedAtMs
        // Under the lock, so a write in progress ends before the header is rewritten and the file closed.
        synchronized(lock) {
            try {
                // Example: 96000 data bytes give a RIFF size of 96036.
                raf?.let { writeWavHeader(it, sampleRate, channels, dataBytes) }
                raf?.close()
            } catch (_: Exception) {
            }
            raf = null
        }
        file = null
        startedAtMs = 0L
        dataBytes = 0L
        remoteMono = ShortArray(0)
        if (out == null) return null
        // Files with fewer than 320 audio bytes after the header are treated as empty and deleted.
        if (discard || !out.exists() || out.length() < 44L + 320L) {
            out.delete()
            return null
        }
        // Duration is wall-clock time since start, at least 1000 ms, not derived from the sample
        // count.
        val durationMs = (System.currentTimeMillis() - started).coerceAtLeast(1000L)
        return out to durationMs
    }

    private fun writePcm16(samples: ShortArray, rate: Int) {
        if (samples.isEmpty()) return
        synchronized(lock) {
            val handle = raf ?: return
            // The header records the rate of the most recent chunk.
            if (rate > 0) sampleRate = rate
            try {
                val buf = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (s in samples) buf.putShort(s)
                val payload = buf.array()
                // Each write seeks to the end, so it appends no matter where the file pointer was
                // left.
                handle.seek(handle.length())
                handle.write(payload)
                dataBytes += payload.size
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 16-bit data is read as little-endian and each interleaved frame is averaged. 8-bit data is
     * unsigned, so it is centred on 128 and shifted up to 16 bits. Any other depth returns null,
     * and the caller drops the chunk.
     */
    private fun toMonoPcm16(data: ByteArray, bitsPerSample: Int, channelCount: Int): ShortArray? {
        val ch = channelCount.coerceAtLeast(1)
        return when (bitsPerSample) {
            16 -> {
                val totalSamples = data.size / 2
                val samples = ShortArray(totalSamples)
                ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
                if (ch == 1) return samples
                // A trailing partial frame is ignored: 5 stereo samples make 2 frames.
                val frames = totalSamples / ch
                val mono = ShortArray(frames)
                var i = 0
                var frame = 0
                while (frame < frames) {
                    var sum = 0
                    for (c in 0 until ch) {
                        sum += samples[i++].toInt()
                    }
                    mono[frame++] = (sum / ch).toShort()
                }
                mono
            }
            8 -> {
                val frames = data.size / ch
                val mono = ShortArray(frames)
                var i = 0
                var frame = 0
                while (frame < frames) {
                    var sum = 0
                    for (c in 0 until ch) {
                        // Example: 0xFF becomes 127, then 32512; 0x00 becomes -128, then -32768.
                        val u = (data[i++].toInt() and 0xFF) - 128
                        sum += u shl 8
                    }
                    mono[frame++] = (sum / ch).toShort()
                }
                mono
            }
            else -> null
        }
    }

    private fun writeWavHeader(
        access: RandomAccessFile,
        rate: Int,
        ch: Int,
        dataSize: Long
    ) {
        // 16-bit samples are assumed, so 48000 Hz mono gives 96000 bytes/s and a block align of 2.
        val byteRate = rate * ch * 2
        val blockAlign = ch * 2
        // The size fields are 32-bit, so they are capped at Int.MAX_VALUE.
        val chunkSize = (36L + dataSize).coerceAtMost(0x7FFFFFFFL).toInt()
        val subchunk2 = dataSize.coerceAtMost(0x7FFFFFFFL).toInt()
        access.seek(0)
        access.writeBytes("RIFF")
        writeIntLE(access, chunkSize)
        access.writeBytes("WAVE")
        access.writeBytes("fmt ")
        writeIntLE(access, 16)
        // Format tag 1 is uncompressed PCM.
        writeShortLE(access, 1)
        writeShortLE(access, ch)
        writeIntLE(access, rate)
        writeIntLE(access, byteRate)
        writeShortLE(access, blockAlign)
        writeShortLE(access, 16)
        access.writeBytes("data")
        writeIntLE(access, subchunk2)
    }

    private fun writeIntLE(access: RandomAccessFile, value: Int) {
        access.write(byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte()))
    }

    private fun writeShortLE(access: RandomAccessFile, value: Int) {
        access.write(byteArrayOf(value.toByte(), (value shr 8).toByte()))
    }

    /**
     * Unlike stop, this deletes the file rather than finalizing it.
     */
    private fun cleanup() {
        active.set(false)
        try {
            raf?.close()
        } catch (_: Exception) {
        }
        raf = null
        file?.delete()
        file = null
        startedAtMs = 0L
        dataBytes = 0L
        remoteMono = ShortArray(0)
    }
}
