package app.device

import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

/**
 * Socket factory whose sockets belong to one serial SMB operation at a time. When an operation's
 * deadline passes, the owner closes for good and every socket it tracks is closed.
 */
class DeadlineSocketFactory(
    private val timeoutMillis: Int = 5_000,
    private val newSocket: () -> Socket = { Socket() },
    private val timer: Timer = ScheduledTimer(),
) : Closeable {
    // Guards sockets, operation and closed. Sockets are always closed after the lock is left.
    private val lock = Any()
    private val sockets = mutableSetOf<Socket>()
    private var operation: CancelFlag? = null
    private var closed = false
    init {
        // Socket.connect treats a timeout of 0 as infinite, so only positive values are accepted.
        require(timeoutMillis > 0)
    }
    val socketFactory: SocketFactory = object : SocketFactory() {
        override fun createSocket(): Socket = newTrackedSocket()

        override fun createSocket(host: String, port: Int): Socket =
            connect({ InetSocketAddress(host, port) }, null)

        override fun createSocket(host: InetAddress, port: Int): Socket =
            connect({ InetSocketAddress(host, port) }, null)

        override fun createSocket(
            host: String,
            port: Int,
            localHost: InetAddress,
            localPort: Int,
        ): Socket = connect(
            { InetSocketAddress(host, port) },
            InetSocketAddress(localHost, localPort),
        )

        override fun createSocket(
            host: InetAddress,
            port: Int,
            localHost: InetAddress,
            localPort: Int,
        ): Socket = connect(
            { InetSocketAddress(host, port) },
            InetSocketAddress(localHost, localPort),
        )
    }
    /** Connecting stays bound to the current serial operation. */
    private fun connect(remote: () -> InetSocketAddress, local: InetSocketAddress?): Socket {
        val socket = newTrackedSocket()
        return try {
            // Binding happens before connect, and the remote address is built only inside the try,
            // so a failed lookup also closes the socket.
            local?.let(socket::bind)
            socket.connect(remote(), timeoutMillis)
            // Reads carry no socket timeout; the operation deadline bounds them instead.
            socket.soTimeout = 0
            socket
        } catch (cause: Throwable) {
            // On any failure, including a bad bind or an unresolved host, the socket is untracked
            // and closed, and the original error is rethrown.
            synchronized(lock) { sockets -= socket }
            runCatching { socket.close() }
            throw cause
        }
    }

    private fun newTrackedSocket(): Socket {
        val socket = synchronized(lock) {
            // Sockets exist only inside runWithDeadline, so a deadline abort reaches every one of
            // them.
            check(!closed && operation != null) { "SMB socket requires an active operation" }
            // Prune closed sockets before tracking a new one.
            sockets.removeAll { it.isClosed }
            newSocket().also { sockets += it }
        }
        return try {
            // Disable Nagle's algorithm for SMB request/response traffic.
            socket.tcpNoDelay = true
            socket
        } catch (cause: Throwable) {
            synchronized(lock) { sockets -= socket }
            runCatching { socket.close() }
            throw cause
        }
    }
    /** Runs one positive-timeout serial operation; past the deadline it fails with a timeout. */
    fun <T> runWithDeadline(timeoutMillis: Int = this.timeoutMillis, action: () -> T): T {
        require(timeoutMillis > 0)
        val flag = CancelFlag()
        synchronized(lock) {
            if (closed) throw SocketException("SMB deadline owner is closed")
            // A second concurrent call fails with IllegalStateException instead of sharing the
            // single deadline.
            check(operation == null) { "SMB operations must be serial" }
            operation = flag
        }
        var timeoutHandle: Cancellable? = null
        val result = runCatching {
            // Scheduled inside runCatching, so a timer that throws still clears operation below.
            timeoutHandle = timer.schedule(timeoutMillis.toLong()) { abort(flag) }
            action()
        }
        // Clearing operation under the lock settles the race with abort, because once it is null
        // abort does nothing. If abort got in first, the timeout wins even over a successful
        // result.
        val cancelled = synchronized(lock) {
            operation = null
            flag.cancelled
        }
        // Cancelled only after the race is settled. cancel(false) does not interrupt an abort that
        // is already running.
        timeoutHandle?.cancel()
        if (cancelled) throw SocketTimeoutException("SMB operation deadline exceeded")
        return result.getOrThrow()
    }
    val isClosed: Boolean
        get() = synchronized(lock) { closed }
    /** Marks the owner closed, then closes the tracked sockets outside the lock. */
    override fun close() {
        val snapshot = synchronized(lock) {
            closed = true
            sockets.toList().also { sockets.clear() }
        }
        snapshot.forEach { socket -> runCatching { socket.close() } }
        timer.close()
    }
    /** Called by the deadline timer; acts only while [flag]'s operation is still running. */
    private fun abort(flag: CancelFlag) {
        val snapshot = synchronized(lock) {
            // Identity check: every run has its own flag, so a late timer for a finished operation
            // is ignored.
            if (operation !== flag || closed) return
            flag.cancelled = true
            // A deadline closes the owner for good, and later runWithDeadline calls throw
            // SocketException.
            closed = true
            sockets.toList().also { sockets.clear() }
        }
        snapshot.forEach { socket -> runCatching { socket.close() } }
        timer.close()
    }
    fun interface Cancellable {
        fun cancel()
    }
    /** Schedules deadline callbacks; [ScheduledTimer] is the default. */
    interface Timer : Closeable {
        fun schedule(delayMillis: Long, action: () -> Unit): Cancellable
    }
    class ScheduledTimer : Timer {
        /**
         * One daemon thread, so pending deadlines never keep the process alive. Cancelled
         * deadlines leave the queue at once.
         */
        private val executor = ScheduledThreadPoolExecutor(1, ThreadFactory { command ->
            Thread(command, "SMB operation deadline").apply { isDaemon = true }
        }).apply { removeOnCancelPolicy = true }
        override fun schedule(delayMillis: Long, action: () -> Unit): Cancellable {
            val future = executor.schedule(Runnable(action), delayMillis, TimeUnit.MILLISECONDS)
            return Cancellable { future.cancel(false) }
        }
        override fun close() {
            executor.shutdownNow()
        }
    }
    private class CancelFlag {
        var cancelled: Boolean = false
    }
    companion object {
        /** Deadline in milliseconds for an SMB method. */
        fun timeoutFor(method: String): Int = when (method) {
            "open", "close" -> 15_000
            else -> 5_000
        }
    }
}
