package app.device

import f5.a_2

internal class VerifiedChunk(bytes: ByteArray, offset: Long) : a_2(bytes, offset) {
    private val length = bytes.size
    /**
     * An empty chunk never counts as verified, whatever a() returns.
     */
    override fun i(): Boolean = length > 0 && a() == length
}
