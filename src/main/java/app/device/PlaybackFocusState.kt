/*
 * Holds two flags, whether the item plays and whether a transient loss paused it, and turns focus
 * and noisy events into FocusResult values without issuing commands itself. The caller reports
 * user actions through setPlaying, onPlayWhenReady and onStop, and acts on each returned result.
 */
package app.device

import android.media.AudioManager

/**
 * Audio-focus rules of [PlaybackFocusController]. An item that is not playing gets no command; a
 * gain resumes only what a transient loss paused, and the user's own play, pause or stop drops
 * that pending resume.
 */
class PlaybackFocusState {
    private var playing = false
    private var resumeOnGain = false

    fun setPlaying(playing: Boolean) {
        this.playing = playing
    }

    /**
     * Example: while playing, LOSS_TRANSIENT returns PAUSE and arms the resume. A later
     * AUDIOFOCUS_GAIN returns PLAY and disarms it. If nothing played at the loss, the gain returns
     * no command.
     */
    fun onFocusChange(change: Int): FocusResult = when (change) {
        AudioManager.AUDIOFOCUS_LOSS -> {
            resumeOnGain = false
            // A permanent loss never resumes, and focus is given up.
            FocusResult(pauseIfPlaying(), abandonFocus = true)
        }
        // The focus request pauses when ducked, so a can-duck loss is a transient loss too.
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
            val command = pauseIfPlaying()
            if (command != null) resumeOnGain = true
            FocusResult(command, abandonFocus = false)
        }
        else -> if (change > 0 && resumeOnGain) {
            resumeOnGain = false
            // The item is marked playing again, so a further loss pauses it once more.
            playing = true
            FocusResult(PlaybackCommand.PLAY, abandonFocus = false)
        } else {
            FocusResult(null, abandonFocus = false)
        }
    }

    /**
     * A noisy event pauses but does not arm the resume, so a later gain does not restart playback.
     */
    fun onBecomingNoisy(): FocusResult = FocusResult(pauseIfPlaying(), abandonFocus = false)

    fun onPlayWhenReady(playWhenReady: Boolean) {
        playing = playWhenReady
        resumeOnGain = false
    }

    fun onStop() {
        playing = false
        resumeOnGain = false
    }

    private fun pauseIfPlaying(): PlaybackCommand? {
        if (!playing) return null
        playing = false
        return PlaybackCommand.PAUSE
    }
}
