/*
 * Hands out integer ids for SHA-256 digests that callers feed bytes to, then finish for the hash
 * or discard. At most four are open at once, and every method is synchronized. After close, every
 * method except close fails with IllegalStateException.
 */
package app.device

import java.io.Closeable
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Keeps up to four running SHA-256 digests, addressed by id. */
internal class DigestRegistry : Closeable {
    class DigestLimitException : IllegalStateException()
    private val digests = linkedMapOf<Int, MessageDigest>()
    private var nextId = 1
    private var closed = false

    @Throws(NoSuchAlgorithmException::class)
    @Synchronized fun newDigest(): Int {
        check(!closed)
        if (digests.size >= 4) throw DigestLimitException()
        // Ids are never reused. Once nextId passes Int.MAX_VALUE it wraps to a negative number,
        // and no further digests can be created.
        check(nextId > 0)
        val digest = MessageDigest.getInstance("SHA-256")
        val id = nextId++
        digests[id] = digest
        return id
    }

    @Synchronized fun update(id: Int, bytes: ByteArray) {
        check(!closed)
        require(bytes.size <= 256 * 1024)
        (digests[id] ?: throw IllegalArgumentException()).update(bytes)
    }

    @Synchronized fun finish(id: Int): ByteArray {
        check(!closed)
        // Removing the entry before digest() frees one of the four slots and makes the id invalid
        // from then on.
        return (digests.remove(id) ?: throw IllegalArgumentException()).digest()
    }

    @Synchronized fun discard(id: Int) {
        check(!closed)
        digests.remove(id)?.reset()
    }

    @Synchronized override fun close() {
        closed = true
        digests.values.forEach(MessageDigest::reset)
        digests.clear()
    }
}
