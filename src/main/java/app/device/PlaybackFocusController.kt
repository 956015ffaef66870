package app.device

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.google.common.util.concurrent.ListenableFuture

import D0.A_2

import U2.x_2

import z0.K_2
import z0.S_2

/**
 * Holds audio focus and the system media session while playback runs. Focus changes, the
 * becoming-noisy broadcast and session transport commands are forwarded to [onCommand];
 * stream state is published through the media session.
 */
class PlaybackFocusController(
    private val context: Context,
    private val onCommand: (PlaybackCommand) -> Unit,
) {
    /**
     * Null when the session cannot be built; release tolerates that.
     */
    val mediaSession: A_2?

    private val stateHolder = PlaybackFocusState()
    /**
     * Null when the service is unavailable, which turns focus requests and abandons into no-ops.
     */
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val session = PlaybackSessionPlayer()
    private var focusHeld = false
    private var focusRequest: AudioFocusRequest? = null
    private var receiverRegistered = false

    init {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // The session activity opens the app's launch intent when one exists.
        val pendingIntent = launchIntent?.let {
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with this request code
            // instead of keeping stale extras.
            PendingIntent.getActivity(context, 4717, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // A builder that throws leaves the controller usable without a session instead of failing
        // construction.
        mediaSession = try {
            val builder = A_2.c_2(context, session).f("tunvio_playback")
            pendingIntent?.let(builder::g)
            builder.e()
        } catch (e: Exception) {
            null
        }
    }

    /** Publishes a new stream state to the media session and takes focus while playing. */
    fun updateState(state: PlaybackItemState) {
        // Only a playing state takes focus and the noisy receiver. A paused state keeps whatever
        // is already held.
        stateHolder.setPlaying(state.isPlaying)
        session.setState(state)
        if (state.isPlaying) {
            requestFocus()
            registerNoisyReceiver()
        }
    }

    fun requestFocus() {
        if (focusHeld) return
        val manager = audioManager ?: return
        val result = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With willPauseWhenDucked set, the system does not duck on its own. The duck
                // change reaches focusListener on the main looper instead.
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build(),
                    )
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener, mainHandler)
                    .build()
                // Kept so abandonFocus can hand the same request back.
                focusRequest = request
                manager.requestAudioFocus(request)
            } else {
                @Suppress("DEPRECATION")
                manager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
            }
        } catch (e: Exception) {
            // A throwing request counts as not granted, as does any non-granted result, so a later
            // call tries again.
            AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun abandonFocus() {
        val manager = audioManager
        // The flag and request are cleared even when nothing was held or abandoning throws.
        if (manager != null && focusHeld) {
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    focusRequest?.let { manager.abandonAudioFocusRequest(it) }
                } else {
                    @Suppress("DEPRECATION")
                    manager.abandonAudioFocus(focusListener)
                }
            }
        }
        focusRequest = null
        focusHeld = false
    }

    /** Forwards the result's command, then gives up focus when the result asks for it. */
    private fun dispatch(result: FocusResult) {
        // The command is forwarded before focus is abandoned.
        result.command?.let(onCommand)
        if (result.abandonFocus) abandonFocus()
    }

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        dispatch(stateHolder.onFocusChange(change))
    }

    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // Null intents and any other action are ignored.
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                dispatch(stateHolder.onBecomingNoisy())
            }
        }
    }

    fun registerNoisyReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and up the receiver is registered as not exported.
                context.registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(noisyReceiver, filter)
            }
            // Set only when registration did not throw, so a failure is retried on the next
            // playing state.
            receiverRegistered = true
        }
    }

    fun unregisterNoisyReceiver() {
        if (!receiverRegistered) return
        runCatching { context.unregisterReceiver(noisyReceiver) }
        // Cleared even when unregistering throws, so a later register starts fresh.
        receiverRegistered = false
    }

    fun release() {
        // Each step swallows its own failure, so every later step still runs.
        unregisterNoisyReceiver()
        abandonFocus()
        runCatching { mediaSession?.j() }
        runCatching { session.q3() }
    }

    private inner class PlaybackSessionPlayer : z0.g1_2(mainHandler.looper) {
        private var state = PlaybackItemState("", null, null, false, true, null, 0L)

        fun setState(value: PlaybackItemState) {
            state = value
            n3()
        }

        override fun d3(playWhenReady: Boolean): ListenableFuture<*> {
            // Local state changes first, so the next snapshot already reflects the request before
            // the owner reports back through updateState.
            state = state.copy(isPlaying = playWhenReady)
            stateHolder.onPlayWhenReady(playWhenReady)
            onCommand(if (playWhenReady) PlaybackCommand.PLAY else PlaybackCommand.PAUSE)
            return x_2.h()
        }

        override fun m3(): ListenableFuture<*> {
            state = state.copy(isPlaying = false)
            stateHolder.onStop()
            onCommand(PlaybackCommand.STOP)
            return x_2.h()
        }

        override fun K2(): z0.g1_2.g_2 {
            val durationMs = state.durationMs
            // Example: 90_000 ms becomes 90_000_000 µs. Live items and a null or non-positive
            // duration all report TIME_UNSET.
            val durationUs = if (state.isLive || durationMs == null || durationMs <= 0L) {
                TIME_UNSET
            } else {
                durationMs * 1_000L
            }
            val metadata = K_2.b_2()
                .r0(state.title).Z(state.title)
            state.subtitle?.let { subtitle ->
                metadata.p0(subtitle).Q(subtitle)
                if (state.isLive) metadata.o0(subtitle)
            }
            state.artworkUrl?.let { metadata.S(Uri.parse(it)) }
            val item = z0.g1_2.b_2.a_2("tunvio_stream")
                .A(metadata.e0(false).f0(true).M())
                .w(false)
                .u(state.isLive)
                .s(durationUs)
                .q()
            // A position is only reported for items with a known duration.
            val positionMs = if (durationUs != TIME_UNSET) state.positionMs else 0L
            return z0.g1_2.g_2.a_2()
                .W(availableCommands).i0(3)
                .g0(state.isPlaying, 1).k0(listOf(item)).b0(0)
                .V(z0.b_2.i)
                .Z(
                    if (state.isPlaying) {
                        z0.g1_2.f_2.c(positionMs, 1f)
                    } else {
                        z0.g1_2.f_2.b(positionMs)
                    },
                )
                .S()
        }

        override fun U2(): ListenableFuture<*> = x_2.h()

        override fun V2(): ListenableFuture<*> = x_2.h()
    }

    private companion object {
        /**
         * Focus callbacks on API 26 and up and the session player both run on the main looper.
         */
        val mainHandler = Handler(Looper.getMainLooper())

        val availableCommands: S_2.b_2 = S_2.b_2.a_2()
            .b(1, 3, 16, 17, 18)
            .f()

        /** Marks an unknown duration. */
        const val TIME_UNSET = -9_223_372_036_854_775_807L
    }
}
