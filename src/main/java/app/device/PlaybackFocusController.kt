/*
 * Bridges the app's playback to Android audio focus and a media3 media session, turning system
 * events into PlaybackCommand callbacks. The caller pushes each new stream state through
 * updateState, which hands it to the session player and, while playing, takes focus and listens
 * for the becoming-noisy broadcast. Focus changes, the noisy broadcast and session play, pause and
 * stop requests all go through the shared PlaybackFocusState, whose results dispatch forwards.
 * Focus callbacks and the session player both use the main looper. release undoes registrations,
 * focus and the session, and should be called once playback ends.
 */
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

import androidx.media3.common.AudioAttributes as MediaAudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.session.MediaSession

import com.google.common.util.concurrent.Futures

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
     * Null when building the session throws, so every later use goes through a safe call.
     */
    val mediaSession: MediaSession?

    private val stateHolder = PlaybackFocusState()
    /**
     * The safe cast leaves this null if the service is unavailable, and focus requests then do
     * nothing.
     */
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val player = PlaybackSessionPlayer()
    /**
     * These flags keep repeated updateState calls from requesting focus or registering the
     * receiver more than once.
     */
    private var focusHeld = false
    private var focusRequest: AudioFocusRequest? = null
    private var receiverRegistered = false

    init {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // The session activity opens the app's launch intent when one exists.
        val pendingIntent = launchIntent?.let {
            // FLAG_UPDATE_CURRENT makes a later call with the same request code refresh the
            // existing PendingIntent instead of creating a new one.
            PendingIntent.getActivity(context, 4717, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // A failure to build the session is swallowed, so playback can still run without system
        // media controls.
        mediaSession = try {
            val builder = MediaSession.Builder(context, player).setId("tunvio_playback")
            pendingIntent?.let(builder::setSessionActivity)
            builder.build()
        } catch (e: Exception) {
            null
        }
    }

    /** Publishes a new stream state to the media session and takes focus while playing. */
    fun updateState(state: PlaybackItemState) {
        // A paused state neither abandons focus nor unregisters the receiver; only a focus result
        // or release does that.
        stateHolder.setPlaying(state.isPlaying)
        player.setState(state)
        if (state.isPlaying) {
            requestFocus()
            registerNoisyReceiver()
        }
    }

    fun requestFocus() {
        // Any result other than GRANTED, including an exception, leaves focusHeld false, so the
        // next playing update tries again.
        if (focusHeld) return
        val manager = audioManager ?: return
        val result = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With setWillPauseWhenDucked(true) the system reports a duck to focusListener
                // instead of lowering the volume itself, leaving the reaction to
                // PlaybackFocusState.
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
                // The same request object has to be passed to abandonAudioFocusRequest, so it is
                // kept here.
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
            AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * The fields are reset even when nothing was held, so a later requestFocus always starts
     * fresh.
     */
    fun abandonFocus() {
        val manager = audioManager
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
        // The command is sent before focus is dropped, so onCommand runs while focusHeld is still
        // true.
        result.command?.let(onCommand)
        if (result.abandonFocus) abandonFocus()
    }

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        dispatch(stateHolder.onFocusChange(change))
    }

    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // The action check ignores any other intent that reaches this receiver.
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
                context.registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(noisyReceiver, filter)
            }
            // This is set only if registration did not throw, so a failed registration is retried
            // on the next playing update.
            receiverRegistered = true
        }
    }

    fun unregisterNoisyReceiver() {
        if (!receiverRegistered) return
        // The flag is cleared even if unregistering throws, so release never tries to unregister
        // twice.
        runCatching { context.unregisterReceiver(noisyReceiver) }
        receiverRegistered = false
    }

    fun release() {
        unregisterNoisyReceiver()
        abandonFocus()
        runCatching { mediaSession?.release() }
        runCatching { player.release() }
    }

    /**
     * SimpleBasePlayer calls the handle methods and getState on the looper given here, which is
     * the main looper.
     */
    private inner class PlaybackSessionPlayer : SimpleBasePlayer(mainHandler.looper) {
        /**
         * A placeholder state the session reads until the first setState call.
         */
        private var state = PlaybackItemState("", null, null, false, true, null, 0L)

        fun setState(value: PlaybackItemState) {
            state = value
            // invalidateState makes SimpleBasePlayer call getState again and pass the new state to
            // session controllers.
            invalidateState()
        }

        override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
            // The local copy is updated right away, so controllers see the change before the app's
            // next updateState.
            state = state.copy(isPlaying = playWhenReady)
            stateHolder.onPlayWhenReady(playWhenReady)
            onCommand(if (playWhenReady) PlaybackCommand.PLAY else PlaybackCommand.PAUSE)
            return Futures.immediateVoidFuture()
        }

        override fun handleStop(): ListenableFuture<*> {
            state = state.copy(isPlaying = false)
            stateHolder.onStop()
            onCommand(PlaybackCommand.STOP)
            return Futures.immediateVoidFuture()
        }

        override fun getState(): SimpleBasePlayer.State {
            val durationMs = state.durationMs
            // For example, a non-live item with durationMs 90_000 becomes 90_000_000 microseconds;
            // a live item, or a null or non-positive duration, becomes TIME_UNSET.
            val durationUs = if (state.isLive || durationMs == null || durationMs <= 0L) {
                C.TIME_UNSET
            } else {
                durationMs * 1_000L
            }
            val metadata = MediaMetadata.Builder()
                .setTitle(state.title).setDisplayTitle(state.title)
            state.subtitle?.let { subtitle ->
                metadata.setSubtitle(subtitle).setArtist(subtitle)
                // The subtitle is also set as station only for live items.
                if (state.isLive) metadata.setStation(subtitle)
            }
            state.artworkUrl?.let { metadata.setArtworkUri(Uri.parse(it)) }
            // The session always sees a one-item, non-seekable playlist with a fixed id, and it is
            // marked dynamic when the stream is live.
            val item = SimpleBasePlayer.MediaItemData.Builder("tunvio_stream")
                .setMediaMetadata(metadata.setIsBrowsable(false).setIsPlayable(true).build())
                .setIsSeekable(false)
                .setIsDynamic(state.isLive)
                .setDurationUs(durationUs)
                .build()
            // A position is only reported for items with a known duration.
            val positionMs = if (durationUs != C.TIME_UNSET) state.positionMs else 0L
            return SimpleBasePlayer.State.Builder()
                .setAvailableCommands(availableCommands).setPlaybackState(Player.STATE_READY)
                .setPlayWhenReady(state.isPlaying, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST).setPlaylist(listOf(item)).setCurrentMediaItemIndex(0)
                .setAudioAttributes(MediaAudioAttributes.DEFAULT)
                .setContentPositionMs(
                    if (state.isPlaying) {
                        // While playing, controllers extrapolate at speed 1, so a position of
                        // 10_000 ms shows as 12_000 ms two seconds later with no further update.
                        SimpleBasePlayer.PositionSupplier.getExtrapolating(positionMs, 1f)
                    } else {
                        SimpleBasePlayer.PositionSupplier.getConstant(positionMs)
                    },
                )
                .build()
        }

        /**
         * Preparing and releasing need no player work, so both finish at once.
         */
        override fun handlePrepare(): ListenableFuture<*> = Futures.immediateVoidFuture()

        override fun handleRelease(): ListenableFuture<*> = Futures.immediateVoidFuture()
    }

    private companion object {
        /**
         * A single main-thread handler shared by the focus listener and every session player.
         */
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * The command set has no seek commands, which matches the item being reported as not
         * seekable.
         */
        val availableCommands: Player.Commands = Player.Commands.Builder()
            .addAll(
                Player.COMMAND_PLAY_PAUSE,
                Player.COMMAND_STOP,
                Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
                Player.COMMAND_GET_TIMELINE,
                Player.COMMAND_GET_METADATA,
            )
            .build()
    }
}
