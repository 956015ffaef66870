// Stand-in for androidx.media3.common.Player (not served by any registry here): the members that
// the app's player and the MediaSession stand-in use.
package androidx.media3.common

import android.os.Looper

interface Player {
    class Commands private constructor(private val commands: Set<Int>) {
        fun contains(command: Int): Boolean = command in commands

        class Builder {
            private val commands = mutableSetOf<Int>()

            fun addAll(vararg commands: Int) = apply { this.commands += commands.toList() }

            fun build() = Commands(commands.toSet())
        }
    }

    fun interface Listener {
        /**
         * Media3's onEvents also takes an Events argument, and its Listener has many other
         * callbacks with default bodies.
         */
        fun onEvents(player: Player)
    }

    val applicationLooper: Looper
    val playWhenReady: Boolean
    /** Content position in ms. */
    val currentPosition: Long
    /** Duration in ms, or [C.TIME_UNSET]. */
    val duration: Long
    val mediaMetadata: MediaMetadata

    fun isCommandAvailable(command: Int): Boolean
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun play()
    fun pause()
    fun prepare()
    fun stop()
    fun release()

    companion object {
        const val COMMAND_PLAY_PAUSE = 1
        const val COMMAND_PREPARE = 2
        const val COMMAND_STOP = 3
        const val COMMAND_GET_CURRENT_MEDIA_ITEM = 16
        const val COMMAND_GET_TIMELINE = 17
        const val COMMAND_GET_METADATA = 18
        const val STATE_READY = 3
        const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
    }
}

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
}
