package app.device

/// Snapshot of the current media item.
data class PlaybackItemState(
    val title: String,
    val subtitle: String?,
    val artworkUrl: String?,
    val isPlaying: Boolean,
    val isLive: Boolean,
    val durationMs: Long?,
    val positionMs: Long,
)
