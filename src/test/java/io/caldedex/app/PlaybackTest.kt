/*
 * Drives MainActivity's "playback" channel as the Dart side would, then checks the native results:
 * audio focus requests, what the platform media session publishes, and the commands sent back to
 * Dart. The init block replaces the session's binder with a proxy that records each published
 * call, so `state` and `metadata` read the last values pushed. Commands going back are caught by a
 * listener on the same channel and read by `sent()` after the main looper runs. Every field is
 * built per test instance, so each test gets a fresh activity, listener and proxy.
 */
package io.caldedex.app

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val commands = activity.dart.listen("playback")
    private val audio = shadowOf(activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    /**
     * Reads the framework MediaSession held in the "platform" field of the app's session object;
     * the init block and the callback test both need it.
     */
    private val platform = ReflectionHelpers.getField<MediaSession>(activity.playback!!.mediaSession!!, "platform")

    /** Robolectric has no media-session service: this plays its part, keeping what the session publishes. */
    private val published = mutableMapOf<String, Any?>()

    init {
        // The proxy answers null to every ISession method and keeps only the first argument of the
        // latest call for each method name, so a later setMetadata replaces an earlier one.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISession::class.java)) { _, method, args ->
            published[method.name] = args?.firstOrNull()
            null
        }
        ReflectionHelpers.setField(platform, "mBinder", service)
    }

    /**
     * Casting fails if the session has not yet published a playback state.
     */
    private val state get() = published["setPlaybackState"] as PlaybackState
    private val metadata get() = published["setMetadata"] as MediaMetadata

    private fun update(isPlaying: Boolean, isLive: Boolean = false) = activity.dart.call(
        "playback",
        "update",
        mapOf("title" to "News", "subtitle" to "Ch 1", "isPlaying" to isPlaying, "isLive" to isLive, "durationMs" to 90_000, "positionMs" to 1_000),
    )

    /** The commands that reached the Dart side since the last look. */
    private fun sent(): List<Any?> {
        // Idling first lets commands posted to the main looper reach the listener before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // Clearing after reading makes each call report only the commands sent since the previous
        // one.
        return commands.map { it.arguments }.also { commands.clear() }
    }

    /**
     * Calls the listener of the most recent focus request directly, as the system would on a focus
     * change.
     */
    private fun focusChange(change: Int) = audio.lastAudioFocusRequest.listener.onAudioFocusChange(change)

    @Test
    fun playingTakesFocusAndShowsInTheSession() {
        update(isPlaying = true)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.lastAudioFocusRequest.durationHint)
        assertEquals(PlaybackState.STATE_PLAYING, state.state)
        assertEquals("News", metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals(90_000L, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION))
        // A live update drops the duration key from the metadata.
        update(isPlaying = false, isLive = true)
        assertEquals(PlaybackState.STATE_PAUSED, state.state)
        assertFalse(metadata.containsKey(MediaMetadata.METADATA_KEY_DURATION))
    }

    @Test
    fun focusLossesAndNoisePauseAndATransientLossResumes() {
        update(isPlaying = true)
        // A duckable transient loss pauses, and the focus gain that follows resumes with PLAY.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        focusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(listOf("PAUSE", "PLAY"), sent())
        // Kept so the abandoned request can be checked against the same object.
        val request = audio.lastAudioFocusRequest.audioFocusRequest
        // A permanent loss pauses, the later gain sends nothing, and the held request is
        // abandoned.
        focusChange(AudioManager.AUDIOFOCUS_LOSS)
        focusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(listOf("PAUSE"), sent())
        assertSame(request, audio.lastAbandonedAudioFocusRequest)
        update(isPlaying = true)
        // After playing again, the becoming-noisy broadcast pauses too.
        activity.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertEquals(listOf("PAUSE"), sent())
    }

    @Test
    fun sessionTransportControlsReachDart() {
        update(isPlaying = false)
        // A controller's commands reach the session through its callback binder, as the service sends them.
        val callback = ReflectionHelpers.getField<ISessionCallback>(platform, "mCbStub")
        callback.onPlay("controller", 0, 0)
        callback.onPause("controller", 0, 0)
        callback.onStop("controller", 0, 0)
        assertEquals(listOf("PLAY", "PAUSE", "STOP"), sent())
    }
}
