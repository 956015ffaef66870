// Stand-in for androidx.media3.common.AudioAttributes: only the default media attributes.
package androidx.media3.common

/**
 * Media3's class also holds content type and flags; this one keeps only usage.
 */
class AudioAttributes private constructor(val usage: Int) {
    companion object {
        @JvmField
        val DEFAULT = AudioAttributes(android.media.AudioAttributes.USAGE_MEDIA)
    }
}
