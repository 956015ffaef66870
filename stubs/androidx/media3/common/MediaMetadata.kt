// Stand-in for androidx.media3.common.MediaMetadata: holds what its builder is given.
package androidx.media3.common

import android.net.Uri

/**
 * Media3's class compares by value through equals and hashCode and offers buildUpon; this one has
 * neither, so equal contents are unequal objects.
 */
class MediaMetadata private constructor(builder: Builder) {
    @JvmField val title: CharSequence? = builder.title
    @JvmField val displayTitle: CharSequence? = builder.displayTitle
    @JvmField val subtitle: CharSequence? = builder.subtitle
    @JvmField val artist: CharSequence? = builder.artist
    @JvmField val station: CharSequence? = builder.station
    @JvmField val artworkUri: Uri? = builder.artworkUri
    @JvmField val isBrowsable: Boolean? = builder.isBrowsable
    @JvmField val isPlayable: Boolean? = builder.isPlayable

    class Builder {
        internal var title: CharSequence? = null
        internal var displayTitle: CharSequence? = null
        internal var subtitle: CharSequence? = null
        internal var artist: CharSequence? = null
        internal var station: CharSequence? = null
        internal var artworkUri: Uri? = null
        internal var isBrowsable: Boolean? = null
        internal var isPlayable: Boolean? = null

        fun setTitle(value: CharSequence?) = apply { title = value }
        fun setDisplayTitle(value: CharSequence?) = apply { displayTitle = value }
        fun setSubtitle(value: CharSequence?) = apply { subtitle = value }
        fun setArtist(value: CharSequence?) = apply { artist = value }
        fun setStation(value: CharSequence?) = apply { station = value }
        fun setArtworkUri(value: Uri?) = apply { artworkUri = value }
        fun setIsBrowsable(value: Boolean?) = apply { isBrowsable = value }
        fun setIsPlayable(value: Boolean?) = apply { isPlayable = value }
        fun build() = MediaMetadata(this)
    }

    companion object {
        @JvmField val EMPTY = Builder().build()
    }
}
