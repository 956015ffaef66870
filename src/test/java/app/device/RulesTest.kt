/*
 * Unit tests of the device helpers' rules, run on small real inputs rather than on Android. They
 * use a loopback server socket for the deadline factory and zero-filled buffers for the digest
 * registry. They also use SMB status exceptions wrapped in other exceptions, synthetic ANR traces
 * and temporary zip files as APKs. The SMB resolver is tested with a slow lookup and with a full
 * executor.
 */
package app.device

import com.hierynomus.mssmb2.SMB2MessageCommandCode
import com.hierynomus.mssmb2.SMBApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules that the device helpers' jobs rest on. */
class RulesTest {
    /**
     * The server never accepts, but its backlog completes the connect. The read therefore blocks
     * until the 200 ms deadline passes, which must close both the socket and its owner.
     */
    @Test
    fun aPassedDeadlineClosesTheOwnerAndItsSockets() {
        // Port 0 takes any free port, and the backlog of 1 admits the single connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val owner = DeadlineSocketFactory(timeoutMillis = 200)
            var socket: Socket? = null
            assertThrows(SocketTimeoutException::class.java) {
                owner.runWithDeadline {
                    socket = owner.socketFactory.createSocket(server.inetAddress, server.localPort)
                    socket!!.getInputStream().read()
                }
            }
            assertTrue(socket!!.isClosed && owner.isClosed)
            // Once closed, the owner refuses all further work with a SocketException.
            assertThrows(SocketException::class.java) { owner.runWithDeadline {} }
        }
    }

    /**
     * Sockets can only be made inside a run, and runs cannot nest. A run's return value passes
     * through unchanged, and "open" gets a 15 000 ms timeout.
     */
    @Test
    fun deadlineOperationsAreSerialAndOwnTheirSockets() {
        val owner = DeadlineSocketFactory()
        assertThrows(IllegalStateException::class.java) { owner.socketFactory.createSocket() }
        owner.runWithDeadline {
            assertThrows(IllegalStateException::class.java) { owner.runWithDeadline {} }
        }
        assertEquals(7, owner.runWithDeadline { 7 })
        assertEquals(15_000, DeadlineSocketFactory.timeoutFor("open"))
    }

    /**
     * At most four digests are live at once, and one update takes at most 256 * 1024 bytes. A
     * finished digest is gone, so finishing it again is rejected. The slot it frees lets a new
     * digest start, whose id of 5 shows that ids are not reused.
     */
    @Test
    fun digestsAreLimitedToFourAndFinishOnce() {
        val registry = DigestRegistry()
        val ids = List(4) { registry.newDigest() }
        assertThrows(DigestRegistry.DigestLimitException::class.java) { registry.newDigest() }
        assertThrows(IllegalArgumentException::class.java) { registry.update(ids[0], ByteArray(256 * 1024 + 1)) }
        registry.update(ids[0], ByteArray(256 * 1024))
        registry.finish(ids[0])
        assertThrows(IllegalArgumentException::class.java) { registry.finish(ids[0]) }
        assertEquals(5, registry.newDigest())
    }

    /**
     * Each exception is classified by the first SMB status found along its cause chain. When there
     * is no status, a timeout cause means offline, a bare IllegalArgumentException means invalid
     * and anything else means remote.
     */
    @Test
    fun theFirstSmbStatusInTheChainDecidesTheErrorKind() {
        // Builds an SMBApiException that carries the given status code for a CREATE command.
        fun status(code: Long) = SMBApiException(code, SMB2MessageCommandCode.SMB2_CREATE, null)
        assertEquals("exists", ErrorClassifier.classifyError(IOException("io", status(0xC000_0035L))))
        assertEquals("missing", ErrorClassifier.classifyError(status(0xC000_003AL)))
        assertEquals("remote", ErrorClassifier.classifyError(RuntimeException(status(0xC000_0001L))))
        assertEquals("offline", ErrorClassifier.classifyError(IllegalArgumentException(SocketTimeoutException())))
        assertEquals("invalid", ErrorClassifier.classifyError(IllegalArgumentException()))
        assertEquals("remote", ErrorClassifier.classifyError(IllegalStateException()))
    }

    /**
     * The trace has two processes: one of another package, then this package's process. In the
     * second, a Signal Catcher thread comes before main. Main's frames are followed by a blank
     * line and another thread, whose frame must not be selected.
     */
    private fun trace(numbered: Int, at: Int) = buildString {
        append("----- pid 1 -----\nCmd line: io.other\n\"main\" prio=5 tid=1 Native\n  at other.Main(M.java:1)\n----- end 1 -----\n")
        append("----- pid 2 -----\nCmd line: io.caldedex.app --flag\n\"Signal Catcher\" tid=2 Wait\n  at not.Main(N.java:1)\n")
        append("\"main\" prio=5 tid=1 Native\n  | state=S\n")
        // "#0$it" gives the frame numbers #00 to #08 for up to nine frames.
        repeat(numbered) { append("  native: #0$it pc 00 /data/app/~~k/io.caldedex.app-x/lib/libflutter.so (f$it)\n") }
        repeat(at) { append("  at a.B.m$it(B.java)\n") }
        append("\n\"other\" tid=3\n  at late.Frame(L.java)\n")
    }

    @Test
    fun traceFramesComeFromThePackagesMainThreadWithAtFramesFillingTheirHalf() {
        val few = TraceParser.selectFrames(trace(numbered = 3, at = 10), "io.caldedex.app")
        assertEquals(listOf("#00 pc 00 lib/libflutter.so (f0)", "#01 pc 00 lib/libflutter.so (f1)", "#02 pc 00 lib/libflutter.so (f2)") + List(9) { "at a.B.m$it(B.java)" }, few)
        val many = TraceParser.selectFrames(trace(numbered = 9, at = 9), "io.caldedex.app")
        assertEquals(6, many.count { it.startsWith("#") })
        assertEquals(6, many.count { it.startsWith("at ") })
        // The process must match the whole package name, so a shorter prefix such as io.caldedex
        // selects nothing.
        assertEquals(emptyList<String>(), TraceParser.selectFrames(trace(1, 1), "io.caldedex"))
    }

    @Test
    fun abisComeFromLibEntriesAndDecideTheMismatch() {
        // The ABI is the single directory between lib/ and the library file. No directory, or a
        // nested one, gives null.
        assertEquals("arm64-v8a", NativeLibScanner.extractAbi("lib/arm64-v8a/libflutter.so", "libflutter.so"))
        assertNull(NativeLibScanner.extractAbi("lib/libflutter.so", "libflutter.so"))
        assertNull(NativeLibScanner.extractAbi("lib/x86/sub/libflutter.so", "libflutter.so"))
        // Writes a temporary zip with empty entries of the given names and returns its path.
        fun apk(vararg entries: String) = File.createTempFile("app", ".apk").apply {
            deleteOnExit()
            ZipOutputStream(outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)) } }
        }.path
        val x86 = apk("lib/x86_64/libflutter.so", "lib/arm64-v8a/libother.so")
        // Only the libflutter.so entry counts, so its x86_64 ABI alone decides, and the arm64-v8a
        // libother.so is ignored.
        assertTrue(NativeLibScanner.isAbiMismatchForApks(false, listOf(x86), listOf("arm64-v8a")))
        assertFalse(NativeLibScanner.isAbiMismatchForApks(false, listOf(x86), listOf("arm64-v8a", "x86_64")))
        // With the first argument true, no mismatch is reported even for this APK.
        assertFalse(NativeLibScanner.isAbiMismatchForApks(true, listOf(x86), listOf("arm64-v8a")))
        // An APK without libflutter.so at all counts as a mismatch, while an unreadable path in
        // the list makes the result false.
        assertTrue(NativeLibScanner.isAbiMismatchForApks(false, listOf(apk("classes.dex")), listOf("arm64-v8a")))
        assertFalse(NativeLibScanner.isAbiMismatchForApks(false, listOf(x86, "/missing.apk"), listOf("arm64-v8a")))
    }

    @Test
    fun ownersReportTheFirstAndTheLast() {
        // Adding an owner again returns REPEAT and does not count twice. That is why a single
        // removal of "a" plus the removal of "b" empties the registry. Removing an unknown owner
        // returns false.
        val owners = OwnerRegistry()
        assertEquals(OwnerAddResult.FIRST, owners.addOwner("a"))
        assertEquals(OwnerAddResult.ADDITIONAL, owners.addOwner("b"))
        assertEquals(OwnerAddResult.REPEAT, owners.addOwner("a"))
        assertFalse(owners.removeOwner("a"))
        assertFalse(owners.removeOwner("zz"))
        assertTrue(owners.removeOwner("b"))
    }

    @Test
    fun aResolverPastItsDeadlineOrCapacityFails() {
        // The lookup sleeps for 10 s against a 50 ms deadline, so resolution times out.
        val slow = SmbResolver(timeoutMillis = 50, lookup = { Thread.sleep(10_000); InetAddress.getLoopbackAddress() })
        assertThrows(SocketTimeoutException::class.java) { slow.resolveHostAddress("host") }
        // A pool of at most one thread with a SynchronousQueue has no waiting room, so while the
        // sleeping task holds the thread, a new lookup is rejected.
        val busy = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, SynchronousQueue())
        busy.execute { runCatching { Thread.sleep(2_000) } }
        val full = SmbResolver(executor = busy)
        assertEquals("SMB resolver capacity unavailable", assertThrows(IOException::class.java) { full.resolveHostAddress("host") }.message)
        // shutdownNow interrupts the sleep, and runCatching absorbs the interruption.
        busy.shutdownNow()
    }
}
