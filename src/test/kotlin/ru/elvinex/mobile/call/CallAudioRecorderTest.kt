/*
 * Drives CallAudioRecorder with hand-built 16-bit PCM and reads back the WAV it writes. The first
 * test pushes a remote block, then a stereo microphone block, and decodes the 44-byte header and
 * every sample. The second test shows that a discarded recording and a too-short recording both
 * return null from stop() and leave the call-records cache folder empty.
 */
package ru.elvinex.mobile.call

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallAudioRecorderTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds frames of interleaved little-endian 16-bit samples, where each frame repeats
     * channelValues. For example, pcm(480, 800, 1200) is 480 stereo frames, or 1920 bytes. flip()
     * lets readers start at position 0.
     */
    private fun pcm(frames: Int, vararg channelValues: Short): ByteBuffer {
        val buf = ByteBuffer.allocate(frames * channelValues.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(frames) { channelValues.forEach { buf.putShort(it) } }
        buf.flip()
        return buf
    }

    @Test
    fun recordingIsAWavOfRemoteThenTheMix() {
        val rec = CallAudioRecorder(ctx)
        // 16 000 Hz is the output rate that the header checks below expect.
        assertTrue(rec.start(16_000))
        // Remote audio before any microphone audio is written as it is; microphone audio is
        // then averaged with the last remote block. The stereo microphone is folded to mono.
        rec.pushRemotePcm(pcm(480, 2000), 16, 16_000, 1, 480)
        // Stereo 800/1200 folds to a mono sample of 1000, which is then averaged with the remote
        // 2000 to give 1500.
        rec.pushLocalPcm(pcm(480, 800, 1200).array(), 16, 16_000, 2)
        val (file, durationMs) = rec.stop(discard = false)!!
        assertFalse(rec.isRecording)
        assertTrue(durationMs >= 1000)

        val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(b.array(), at, 4, Charsets.US_ASCII)
        // 480 remote samples plus 480 mixed samples make 960 mono samples, or 1920 bytes at 2
        // bytes each.
        val dataSize = 960 * 2
        assertEquals(44 + dataSize, b.capacity())
        // The RIFF size counts everything after its own 8-byte header: 36 header bytes plus the
        // data.
        assertEquals("RIFF", tag(0)); assertEquals(36 + dataSize, b.getInt(4))
        assertEquals("WAVE", tag(8)); assertEquals("fmt ", tag(12)); assertEquals(16, b.getInt(16))
        assertEquals(1, b.getShort(20).toInt()); assertEquals(1, b.getShort(22).toInt())
        // The byte rate is 16 000 Hz × 1 channel × 2 bytes, which is 32 000.
        assertEquals(16_000, b.getInt(24)); assertEquals(32_000, b.getInt(28))
        // The block align is 2 bytes per mono 16-bit frame.
        assertEquals(2, b.getShort(32).toInt()); assertEquals(16, b.getShort(34).toInt())
        assertEquals("data", tag(36)); assertEquals(dataSize, b.getInt(40))
        val samples = (0 until 960).map { b.getShort(44 + it * 2).toInt() }
        // The first 480 samples are the remote block as pushed. The next 480 are (2000 + (800 +
        // 1200) / 2) / 2 = 1500.
        assertEquals(List(480) { 2000 } + List(480) { 1500 }, samples)
    }

    @Test
    fun discardedOrTooShortRecordingsLeaveNoFile() {
        val rec = CallAudioRecorder(ctx)
        val dir = ctx.cacheDir.resolve("call-records")
        assertTrue(rec.start())
        // 480 frames at 48 kHz is 10 ms of audio. It is thrown away by discard = true regardless.
        rec.pushLocalPcm(pcm(480, 100).array(), 16, 48_000, 1)
        assertNull(rec.stop(discard = true))
        assertTrue(rec.start())
        // 100 frames at 48 kHz is about 2 ms, which is short enough that stop() returns null even
        // without discard.
        rec.pushLocalPcm(pcm(100, 100).array(), 16, 48_000, 1)
        assertNull(rec.stop(discard = false))
        // listFiles()!! also requires the folder to exist, so a file must have been written and
        // then removed.
        assertEquals(0, dir.listFiles()!!.size)
    }
}
