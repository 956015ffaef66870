package app.device

/** A transport command sent to the player's owner. */
enum class PlaybackCommand { PLAY, PAUSE, STOP }
