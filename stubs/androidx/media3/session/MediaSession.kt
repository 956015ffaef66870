// Stand-in for androidx.media3.session.MediaSession: hands on to the platform's
// android.media.session.MediaSession. It publishes the player's state (playing or paused,
// position, title, subtitle, duration) and turns the platform session's play, pause and stop into
// the player's.
package androidx.media3.session

import android.app.PendingIntent
import android.content.Context
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Player
import android.media.session.MediaSession as PlatformSession

class MediaSession private constructor(context: Context, private val player: Player, id: String, activity: PendingIntent?) {
    private val platform = PlatformSession(context, id)
    private val listener = Player.Listener { publish() }

    init {
        platform.setCallback(
            object : PlatformSession.Callback() {
                override fun onPlay() = player.play()
                override fun onPause() = player.pause()
                override fun onStop() = player.stop()
            },
            Handler(player.applicationLooper),
        )
        activity?.let(platform::setSessionActivity)
        player.addListener(listener)
        publish()
        platform.isActive = true
    }

    private fun publish() {
        var actions = 0L
        if (player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) {
            actions = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE
        }
        if (player.isCommandAvailable(Player.COMMAND_STOP)) actions = actions or PlaybackState.ACTION_STOP
        // Only playWhenReady picks the platform state, so idle, buffering and ended players show
        // as playing or paused at speed 1 or 0. Media3 maps the player's playback state and speed.
        val playing = player.playWhenReady
        platform.setPlaybackState(
            PlaybackState.Builder()
                .setActions(actions)
                .setState(
                    if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                    player.currentPosition,
                    if (playing) 1f else 0f,
                )
                .build(),
        )
        val metadata = player.mediaMetadata
        val platformMetadata = MediaMetadata.Builder()
            .putText(MediaMetadata.METADATA_KEY_TITLE, metadata.title)
            .putText(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, metadata.subtitle)
        metadata.artworkUri?.let { platformMetadata.putString(MediaMetadata.METADATA_KEY_ART_URI, it.toString()) }
        if (player.duration != C.TIME_UNSET) platformMetadata.putLong(MediaMetadata.METADATA_KEY_DURATION, player.duration)
        platform.setMetadata(platformMetadata.build())
    }

    fun release() {
        player.removeListener(listener)
        platform.release()
    }

    class Builder(private val context: Context, private val player: Player) {
        private var id = ""
        private var activity: PendingIntent? = null

        fun setId(id: String) = apply { this.id = id }
        fun setSessionActivity(activity: PendingIntent) = apply { this.activity = activity }
        fun build() = MediaSession(context, player, id, activity)
    }
}
