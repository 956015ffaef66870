// Stand-in for androidx.media3.common.SimpleBasePlayer: a player whose state is the snapshot that
// getState() gives after invalidateState(); play, pause, stop, prepare and release go to the
// handle… methods, after which the state is read again.
package androidx.media3.common

import android.os.Looper
import android.os.SystemClock
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArrayList

abstract class SimpleBasePlayer protected constructor(override val applicationLooper: Looper) : Player {
    class State private constructor(builder: Builder) {
        val availableCommands: Player.Commands = builder.availableCommands
        val playbackState: Int = builder.playbackState
        val playWhenReady: Boolean = builder.playWhenReady
        val playWhenReadyChangeReason: Int = builder.playWhenReadyChangeReason
        val playlist: List<MediaItemData> = builder.playlist
        val currentMediaItemIndex: Int = builder.currentMediaItemIndex
        val audioAttributes: AudioAttributes = builder.audioAttributes
        val contentPositionMsSupplier: PositionSupplier = builder.contentPositionMsSupplier

        class Builder {
            internal var availableCommands = Player.Commands.Builder().build()
            internal var playbackState = 1
            internal var playWhenReady = false
            internal var playWhenReadyChangeReason = 1
            internal var playlist: List<MediaItemData> = emptyList()
            internal var currentMediaItemIndex = 0
            internal var audioAttributes = AudioAttributes.DEFAULT
            internal var contentPositionMsSupplier = PositionSupplier.getConstant(0)

            fun setAvailableCommands(value: Player.Commands) = apply { availableCommands = value }
            fun setPlaybackState(value: Int) = apply { playbackState = value }
            fun setPlayWhenReady(value: Boolean, reason: Int) = apply {
                playWhenReady = value
                playWhenReadyChangeReason = reason
            }
            /**
             * Duplicate uids are kept, whereas media3's State.Builder rejects a playlist with a
             * repeated MediaItemData uid.
             */
            fun setPlaylist(value: List<MediaItemData>) = apply { playlist = value.toList() }
            fun setCurrentMediaItemIndex(value: Int) = apply { currentMediaItemIndex = value }
            fun setAudioAttributes(value: AudioAttributes) = apply { audioAttributes = value }
            fun setContentPositionMs(value: PositionSupplier) = apply { contentPositionMsSupplier = value }
            fun build() = State(this)
        }
    }

    fun interface PositionSupplier {
        fun get(): Long

        companion object {
            @JvmStatic
            fun getConstant(positionMs: Long) = PositionSupplier { positionMs }

            @JvmStatic
            fun getExtrapolating(currentPositionMs: Long, playbackSpeed: Float): PositionSupplier {
                val since = SystemClock.elapsedRealtime()
                return PositionSupplier {
                    currentPositionMs + ((SystemClock.elapsedRealtime() - since) * playbackSpeed).toLong()
                }
            }
        }
    }

    class MediaItemData private constructor(builder: Builder) {
        val uid: Any = builder.uid
        val mediaMetadata: MediaMetadata = builder.mediaMetadata
        val isSeekable: Boolean = builder.isSeekable
        val isDynamic: Boolean = builder.isDynamic
        val durationUs: Long = builder.durationUs

        class Builder(internal val uid: Any) {
            internal var mediaMetadata = MediaMetadata.EMPTY
            internal var isSeekable = false
            internal var isDynamic = false
            internal var durationUs = C.TIME_UNSET

            fun setMediaMetadata(value: MediaMetadata) = apply { mediaMetadata = value }
            fun setIsSeekable(value: Boolean) = apply { isSeekable = value }
            fun setIsDynamic(value: Boolean) = apply { isDynamic = value }
            fun setDurationUs(value: Long) = apply { durationUs = value }
            fun build() = MediaItemData(this)
        }
    }

    private var snapshot: State? = null
    private val listeners = CopyOnWriteArrayList<Player.Listener>()

    protected abstract fun getState(): State
    protected abstract fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*>
    protected abstract fun handleStop(): ListenableFuture<*>
    protected abstract fun handlePrepare(): ListenableFuture<*>
    protected abstract fun handleRelease(): ListenableFuture<*>

    /** Reads the state again and tells the listeners. */
    protected fun invalidateState() {
        snapshot = getState()
        // Every invalidation calls onEvents on every listener, even when nothing changed; media3's
        // SimpleBasePlayer compares the old and new state and reports only what changed.
        listeners.forEach { it.onEvents(this) }
    }

    private val current: State get() = snapshot ?: getState().also { snapshot = it }
    private val currentItem: MediaItemData? get() = current.playlist.getOrNull(current.currentMediaItemIndex)

    override val playWhenReady: Boolean get() = current.playWhenReady
    override val currentPosition: Long get() = current.contentPositionMsSupplier.get()
    override val duration: Long
        get() = currentItem?.durationUs?.takeIf { it != C.TIME_UNSET }?.div(1_000) ?: C.TIME_UNSET
    override val mediaMetadata: MediaMetadata get() = currentItem?.mediaMetadata ?: MediaMetadata.EMPTY

    override fun isCommandAvailable(command: Int) = current.availableCommands.contains(command)
    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }

    override fun play() = whenAvailable(Player.COMMAND_PLAY_PAUSE) { handleSetPlayWhenReady(true) }
    override fun pause() = whenAvailable(Player.COMMAND_PLAY_PAUSE) { handleSetPlayWhenReady(false) }
    override fun stop() = whenAvailable(Player.COMMAND_STOP, ::handleStop)
    override fun prepare() = whenAvailable(Player.COMMAND_PREPARE, ::handlePrepare)

    /** Runs [handle] when [command] is available, then reads the state again. */
    private fun whenAvailable(command: Int, handle: () -> ListenableFuture<*>) {
        if (!isCommandAvailable(command)) return
        handle()
        // The returned future is not awaited, and the state is read again at once. Media3 shows a
        // placeholder state until the future completes.
        invalidateState()
    }

    override fun release() {
        // Every call reaches handleRelease and no state is read. Media3 keeps a released flag, so
        // a second release does nothing there.
        handleRelease()
        listeners.clear()
    }
}
