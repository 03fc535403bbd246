/*
 * Checks the shared tone preview player, which is called without an instance, so its playing state
 * carries from one test to the next. A message tone is switched on and off by name, and a call
 * tone is checked on Robolectric's shadow MediaPlayer: it must load the matching raw resource,
 * loop, and be released on stop().
 */
package ru.elvinex.mobile.audio

import android.content.Context
import android.media.MediaPlayer
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import ru.elvinex.mobile.R
import ru.elvinex.mobile.audio.AbsolutTonePlayer.Kind

@RunWith(RobolectricTestRunner::class)
class AbsolutTonePlayerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = AbsolutTonePlayer.stop()

    /**
     * Polls every 10 ms for up to 5 s, then asserts the condition once more, so a timeout fails
     * the test instead of returning quietly.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(cond())
    }

    @Test
    fun messagePreviewTogglesOnAndOff() {
        assertTrue(AbsolutTonePlayer.toggleMessage("soft"))
        // The message preview may start after toggleMessage returns, so the test waits before
        // checking isPlaying.
        waitFor { AbsolutTonePlayer.isPlaying(Kind.MESSAGE, "soft") }
        assertFalse(AbsolutTonePlayer.toggleMessage("soft"))
        assertFalse(AbsolutTonePlayer.isPlaying(Kind.MESSAGE, "soft"))
    }

    @Test
    fun callPreviewLoopsTheRawToneUntilStopped() {
        // The shadow player only plays sources it knows; every raw tone is three seconds long.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(3_000, 0) }
        var player: MediaPlayer? = null
        var shadow: ShadowMediaPlayer? = null
        // Keeps the MediaPlayer the code under test creates and its shadow, because the player is
        // not exposed.
        ShadowMediaPlayer.setCreateListener { mp, sh -> player = mp; shadow = sh }

        // The name is passed as "Pulse" but resolves to R.raw.call_pulse and is queried as
        // "pulse", so tone names are matched in lower case.
        assertTrue(AbsolutTonePlayer.toggleCall(ctx, "Pulse"))
        val p = shadow!!
        assertEquals(R.raw.call_pulse, p.sourceResId)
        assertEquals(State.STARTED, p.state)
        assertTrue(player!!.isLooping)
        assertTrue(AbsolutTonePlayer.isPlaying(Kind.CALL, "pulse"))

        AbsolutTonePlayer.stop()
        // END, not STOPPED: stop() releases the player instead of only pausing it.
        assertEquals(State.END, p.state)
        assertFalse(AbsolutTonePlayer.isPlaying(Kind.CALL, "pulse"))
    }
}
