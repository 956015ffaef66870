package app.device

import com.hierynomus.smbj.io.ArrayByteChunkProvider

internal class VerifiedChunk(bytes: ByteArray, offset: Long) : ArrayByteChunkProvider(bytes, offset) {
    private val length = bytes.size
    /**
     * An empty chunk never counts as verified, whatever bytesLeft() returns.
     */
    override fun isAvailable(): Boolean = length > 0 && bytesLeft() == length
}
