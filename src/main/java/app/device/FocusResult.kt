package app.device

/** What one focus or noisy event asks for: a command to forward, if any, and whether to abandon focus. */
data class FocusResult(val command: PlaybackCommand?, val abandonFocus: Boolean)
