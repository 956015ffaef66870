/*
 * Resolves a host name to an IP address string within a deadline. The blocking lookup runs on an
 * executor, and the caller waits at most timeoutMillis for it. Every failure surfaces as an
 * IOException: a timeout as SocketTimeoutException, and a rejected submission, an interrupt or a
 * lookup error wrapped with its cause.
 */
package app.device

import java.io.IOException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class SmbResolver(
    private val timeoutMillis: Long = 5_000,
    private val executor: ExecutorService = defaultExecutor,
    private val lookup: (String) -> InetAddress = ::resolveAddress,
) {
    fun resolveHostAddress(host: String): String {
        require(host.isNotBlank())
        val future = try {
            executor.submit<InetAddress> { lookup(host) }
        } catch (error: RejectedExecutionException) {
            throw IOException("SMB resolver capacity unavailable", error)
        }
        return try {
            future.get(timeoutMillis, TimeUnit.MILLISECONDS).hostAddress
                ?: throw IOException("SMB address unavailable")
        } catch (error: TimeoutException) {
            throw SocketTimeoutException("SMB DNS deadline exceeded").apply { initCause(error) }
        } catch (error: InterruptedException) {
            // Restores the interrupt flag that the blocking get cleared, so callers further up
            // still see the interrupt.
            Thread.currentThread().interrupt()
            throw IOException("SMB DNS interrupted", error)
        } catch (error: ExecutionException) {
            throw IOException("SMB DNS failed", error.cause)
        } finally {
            // Requests interruption of a lookup still running after a timeout or interrupt. On an
            // already completed future it does nothing.
            future.cancel(true)
        }
    }

    private companion object {
        /**
         * At most two lookups run at once. A SynchronousQueue holds no backlog, so a third
         * concurrent submit is rejected instead of waiting. Idle threads end after 30 seconds, and
         * daemon threads do not keep the process alive.
         */
        val defaultExecutor = ThreadPoolExecutor(
            0,
            2,
            30,
            TimeUnit.SECONDS,
            SynchronousQueue<Runnable>()
        ) { runnable -> Thread(runnable, "SMB DNS").apply { isDaemon = true } }
        fun resolveAddress(host: String): InetAddress = InetAddress.getByName(host)
    }
}
