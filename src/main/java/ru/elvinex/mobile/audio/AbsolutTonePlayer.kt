/*
 * Plays short tone previews and ringing sounds, either by synthesizing PCM on a background thread
 * into an AudioTrack or by looping a bundled raw resource through MediaPlayer. Every start and
 * every stop increments the shared counter gen. Each playback keeps the number it got and touches
 * the shared fields only while that number is still current, so a newer request cancels older
 * ones. Every start first releases both the MediaPlayer and the AudioTrack, then records the kind
 * and tone that isPlaying and the toggles compare against. A raw sound that fails to load falls
 * back to the synthesized call burst.
 */
package ru.elvinex.mobile.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.sin
import ru.elvinex.mobile.R

/**
 * Синтез и прослушивание тонов Абсолюта по id (`soft` / `classic` / `pulse`).
 */
object AbsolutTonePlayer {
    /**
     * Lets isPlaying tell a message preview from a call sound even when both use the same tone id.
     */
    enum class Kind { MESSAGE, CALL }

    /**
     * Generation number, compared by the synth thread, its finally block and the completion
     * listener to decide whether they still own playback.
     */
    private val gen = AtomicInteger(0)
    @Volatile private var activeKind: Kind? = null
    @Volatile private var activeTone: String? = null
    @Volatile private var pcmTrack: AudioTrack? = null
    @Volatile private var mediaPlayer: MediaPlayer? = null

    /**
     * Requires a live player as well as a matching kind and tone, so a tone whose playback already
     * ended and was released reports false.
     */
    fun isPlaying(kind: Kind, tone: String): Boolean =
        activeKind == kind && activeTone.equals(tone, ignoreCase = true) &&
            (mediaPlayer != null || pcmTrack != null)

    fun stop() {
        // Incrementing first makes a running synth thread stop writing and waiting at its next
        // check, and makes its finally block skip cleanup.
        gen.incrementAndGet()
        activeKind = null
        activeTone = null
        releaseMedia()
        releasePcm()
    }

    /** Повтор того же тона — стоп. */
    fun toggleMessage(tone: String): Boolean {
        // Returns true when playback was started and false when the same tone was stopped.
        if (isPlaying(Kind.MESSAGE, tone)) {
            stop()
            return false
        }
        previewMessage(tone)
        return true
    }

    fun toggleCall(context: Context, tone: String): Boolean {
        if (isPlaying(Kind.CALL, tone)) {
            stop()
            return false
        }
        previewCall(context, tone)
        return true
    }

    fun previewMessage(tone: String) {
        // Ids other than soft and pulse take the else branch. Notes overlap and are summed: soft
        // plays 240 ms notes at 0 and 160 ms, sharing 80 ms.
        val key = tone.lowercase()
        data class Seg(val hz: Double, val atSec: Double)
        val segs: List<Seg> = when (key) {
            "soft" -> listOf(Seg(740.0, 0.0), Seg(620.0, 0.16))
            "pulse" -> listOf(Seg(980.0, 0.0), Seg(740.0, 0.11), Seg(1080.0, 0.22))
            else -> listOf(Seg(950.0, 0.0), Seg(880.0, 0.14), Seg(950.0, 0.28))
        }
        val wave = if (key == "pulse") Wave.TRIANGLE else Wave.SINE
        playPcmSequence(
            kind = Kind.MESSAGE,
            tone = key,
            notes = segs.map { s ->
                Note(
                    freqs = doubleArrayOf(s.hz),
                    delayMs = (s.atSec * 1000).toLong(),
                    durationMs = if (key == "soft") 240L else 190L,
                    wave = wave,
                    gain = if (key == "soft") 0.28 else 0.38
                )
            }
        )
    }

    fun previewCall(context: Context, tone: String) {
        // The id is normalized before it is stored, so an unknown id is recorded as classic.
        val key = tone.lowercase().let { if (it == "soft" || it == "pulse") it else "classic" }
        val resId = when (key) {
            "soft" -> R.raw.call_soft
            "pulse" -> R.raw.call_pulse
            else -> R.raw.call_classic
        }
        // The raw sound loops until stop or until another start replaces it.
        playRawSound(
            context = context.applicationContext,
            kind = Kind.CALL,
            tone = key,
            resId = resId,
            loop = true,
            usage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
        )
    }

    /** Gudki — гудки у звонящего. */
    fun playOutgoingRingback(context: Context) {
        // If this raw sound fails, the fallback calls ringCallBurst("ringback"), which takes the
        // else branch of callSynthProfile and plays the classic saw chords.
        playRawSound(
            context = context.applicationContext,
            kind = Kind.CALL,
            tone = "ringback",
            resId = R.raw.ringback_gudki,
            loop = true,
            usage = AudioAttributes.USAGE_VOICE_COMMUNICATION,
        )
    }

    /** Проигрывает тон вызова (то же, что previewCall). */
    fun ringCallBurst(context: Context, tone: String) {
        previewCall(context, tone)
    }

    /**
     * Synthesized call sound, played once. Chord i starts at stepMs * i. For soft, chords start at
     * 0 and 700 ms and each lasts 380 ms.
     */
    fun ringCallBurst(tone: String) {
        val profile = callSynthProfile(tone)
        playPcmSequence(
            kind = Kind.CALL,
            tone = tone.lowercase(),
            notes = profile.chords.mapIndexed { i, chord ->
                Note(
                    freqs = chord,
                    delayMs = profile.stepMs * i,
                    durationMs = profile.durationMs,
                    wave = profile.wave,
                    gain = profile.gain
                )
            }
        )
    }

    private data class CallProfile(
        val chords: List<DoubleArray>,
        val durationMs: Long,
        val stepMs: Long,
        val wave: Wave,
        val gain: Double
    )

    /**
     * Any id that is neither soft nor pulse gets the saw profile.
     */
    private fun callSynthProfile(tone: String): CallProfile {
        return when (tone.lowercase()) {
            "soft" -> CallProfile(
                chords = listOf(
                    doubleArrayOf(523.0, 659.0, 784.0),
                    doubleArrayOf(587.0, 698.0, 880.0)
                ),
                durationMs = 380L,
                stepMs = 700L,
                wave = Wave.TRIANGLE,
                gain = 0.32
            )
            "pulse" -> CallProfile(
                chords = listOf(
                    doubleArrayOf(659.0, 988.0, 1318.0),
                    doubleArrayOf(784.0, 1175.0, 1568.0)
                ),
                durationMs = 260L,
                stepMs = 400L,
                wave = Wave.SQUARE,
                gain = 0.28
            )
            else -> CallProfile(
                chords = listOf(
                    doubleArrayOf(587.0, 880.0, 1175.0),
                    doubleArrayOf(659.0, 988.0, 1318.0)
                ),
                durationMs = 300L,
                stepMs = 480L,
                wave = Wave.SAW,
                gain = 0.34
            )
        }
    }

    private fun releaseMedia() {
        try {
            // The listener is detached before stop so that stopping cannot trigger the completion
            // cleanup. Exceptions from a player in an unsuitable state are ignored, and the field
            // is cleared regardless.
            mediaPlayer?.setOnCompletionListener(null)
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (_: Exception) {}
        mediaPlayer = null
    }

    private fun releasePcm() {
        try {
            // pause and flush drop any samples still buffered, so release cuts the sound off
            // immediately.
            pcmTrack?.pause()
            pcmTrack?.flush()
            pcmTrack?.release()
        } catch (_: Exception) {}
        pcmTrack = null
    }

    private fun playRawSound(
        context: Context,
        kind: Kind,
        tone: String,
        resId: Int,
        loop: Boolean,
        usage: Int = AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
    ) {
        // The listener below compares gen with this value, so a completion that fires after a
        // newer start is ignored.
        val myGen = gen.incrementAndGet()
        releaseMedia()
        releasePcm()
        activeKind = kind
        activeTone = tone
        try {
            // The attributes go to create, which prepares the player: set after prepare they
            // take no effect.
            val attributes = AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val sessionId = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).generateAudioSessionId()
            // create returns null on failure. The state is then cleared and the synth fallback
            // runs, which takes a new generation of its own.
            val mp = MediaPlayer.create(context, resId, attributes, sessionId) ?: run {
                activeKind = null
                activeTone = null
                ringCallBurst(tone)
                return
            }
            mp.isLooping = loop
            mp.setVolume(1f, 1f)
            // Fires only when the sound is not looping.
            mp.setOnCompletionListener {
                if (gen.get() == myGen) {
                    activeKind = null
                    activeTone = null
                    releaseMedia()
                }
            }
            // Stored before start, so a stop that comes in afterwards finds the player and
            // releases it.
            mediaPlayer = mp
            mp.start()
        } catch (_: Exception) {
            activeKind = null
            activeTone = null
            releaseMedia()
            ringCallBurst(tone)
        }
    }

    private enum class Wave { SINE, TRIANGLE, SQUARE, SAW }

    private data class Note(
        val freqs: DoubleArray,
        val delayMs: Long,
        val durationMs: Long,
        val wave: Wave,
        val gain: Double,
    )

    private fun playPcmSequence(
        kind: Kind,
        tone: String,
        notes: List<Note>,
    ) {
        /**
         * An empty list returns before anything else, so the current playback keeps going.
         */
        if (notes.isEmpty()) return
        val myGen = gen.incrementAndGet()
        releaseMedia()
        releasePcm()
        activeKind = kind
        activeTone = tone
        /**
         * Synthesis and the blocking writes run off the caller's thread. The thread is a daemon,
         * so it does not keep the JVM alive.
         */
        thread(name = "absolut-tone", isDaemon = true) {
            try {
                // Tail of 60 ms. Classic message: the last note ends at 280 + 190 = 470, giving
                // totalMs 530, which is 11686 samples.
                val totalMs = notes.maxOf { it.delayMs + it.durationMs } + 60L
                val sampleRate = 22050
                // Floor of sampleRate / 8, which is 2756 samples, about 125 ms.
                val totalSamples = ((totalMs * sampleRate) / 1000L).toInt().coerceAtLeast(sampleRate / 8)
                val mix = FloatArray(totalSamples)
                for (note in notes) {
                    val startSample = ((note.delayMs * sampleRate) / 1000L).toInt()
                    val len = (((note.durationMs * sampleRate) / 1000L).toInt()).coerceAtLeast(1)
                    // Fade-in is 330 samples and release is 1543 samples. In a 190 ms note (4189
                    // samples), the ramp down starts after sample 2646.
                    val fade = (sampleRate * 0.015).toInt().coerceAtLeast(1)
                    val release = (sampleRate * 0.07).toInt().coerceAtLeast(1)
                    for (i in 0 until len) {
                        val idx = startSample + i
                        if (idx >= totalSamples) break
                        val t = i / sampleRate.toDouble()
                        var s = 0.0
                        for (f in note.freqs) {
                            s += waveSample(note.wave, 2.0 * kotlin.math.PI * f * t)
                        }
                        // Averaging the chord keeps one note within plus or minus gain.
                        // Overlapping notes can still add up past 1, which the clamp below
                        // absorbs.
                        s /= note.freqs.size.coerceAtLeast(1)
                        var env = 1.0f
                        if (i < fade) env = i.toFloat() / fade
                        else if (i > len - release) env = ((len - i).toFloat() / release).coerceAtLeast(0f)
                        mix[idx] += (env * (s * note.gain)).toFloat()
                    }
                }
                // If a newer request arrived during synthesis, the thread exits before creating a
                // track.
                if (gen.get() != myGen) return@thread
                val pcm = ShortArray(mix.size)
                for (i in mix.indices) {
                    // Clamps to [-1, 1] and scales to signed 16-bit.
                    val v = mix[i].coerceIn(-1f, 1f)
                    pcm[i] = (v * Short.MAX_VALUE).toInt().toShort()
                }
                // The buffer is at least 2205 bytes here, and the builder raises it to at least
                // 4096.
                val minBuf = AudioTrack.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                ).coerceAtLeast(2205)
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(maxOf(minBuf, 4096))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                // This covers a stop that arrives while the track is being built: the unused track
                // is released here because it was never stored.
                if (gen.get() != myGen) {
                    track.release()
                    return@thread
                }
                pcmTrack = track
                track.play()
                var off = 0
                // Streams in chunks of at most 1024 samples. The loop ends on completion, on a
                // newer generation, or when write returns zero or an error code.
                while (off < pcm.size && gen.get() == myGen) {
                    val written = track.write(pcm, off, minOf(1024, pcm.size - off))
                    if (written <= 0) break
                    off += written
                }
                var waitedMs = 0L
                // Waits in 30 ms steps, up to totalMs + 80, so the buffered tail can play before
                // release. A newer generation ends the wait early.
                while (waitedMs < totalMs + 80 && gen.get() == myGen) {
                    Thread.sleep(30)
                    waitedMs += 30
                }
            } catch (_: Exception) {
            } finally {
                // Cleans up only while this thread is still current, so it never clears state that
                // belongs to a newer playback.
                if (gen.get() == myGen) {
                    activeKind = null
                    activeTone = null
                    releasePcm()
                }
            }
        }
    }

    private fun waveSample(wave: Wave, phase: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so adding 2π and taking % again maps a
        // negative phase into [0, 2π).
        val p = phase % (2.0 * kotlin.math.PI)
        val norm = (p + 2.0 * kotlin.math.PI) % (2.0 * kotlin.math.PI)
        return when (wave) {
            Wave.SINE -> sin(norm)
            Wave.TRIANGLE -> {
                val x = norm / kotlin.math.PI
                // x runs over [0, 2). The wave rises from -1 to 1 and falls back; x = 0.5 and x =
                // 1.5 both give 0.
                if (x < 1.0) (2.0 * x - 1.0) else (3.0 - 2.0 * x)
            }
            Wave.SQUARE -> if (norm < kotlin.math.PI) 0.85 else -0.85
            // The saw rises linearly from -1 to 1 over each period.
            Wave.SAW -> norm / kotlin.math.PI - 1.0
        }
    }
}
