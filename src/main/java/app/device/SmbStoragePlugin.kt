/*
 * Exposes SMB file-share access to a Flutter app over one method channel, backed by the smbj
 * client. Each incoming call is checked for size, queued on a single worker thread, dispatched by
 * method name, and answered on the main thread. A successful "connect" stores a share under a
 * random token. "open" stores a file handle under another token that records its session, so calls
 * must run in the order connect, then open, then read, write, flush, stat or close. Detaching from
 * the engine stops replies, waits for the worker to finish, closes every session and then invokes
 * the optional close callback on the main thread.
 */
package app.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.auth.NtlmAuthenticator
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.SecureRandom
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class SmbStoragePlugin(
    private val onClosed: (() -> Unit)? = null,
) : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Everything one "connect" opened, kept together so cleanup can close the share, session,
     * connection and client in order; root is the already-normalized backslash prefix joined to
     * every path.
     */
    private data class Share(
        val client: SMBClient,
        val connection: Connection,
        val session: Session,
        val disk: DiskShare,
        val root: String,
        val deadline: DeadlineSocketFactory,
    )

    /**
     * An open remote file; session is the token of the owning entry in sessions, and writable
     * gates the "write" method.
     */
    private data class Handle(
        val session: String,
        val file: File,
        val writable: Boolean,
    )
    /**
     * Path validation and joining shared by every file operation; failures surface as
     * IllegalArgumentException.
     */
    private object PathUtils {
        /**
         * A missing argument and an explicit null both throw IllegalArgumentException.
         */
        fun requireArgument(call: MethodCall, name: String): String {
            return call.argument<String>(name) ?: throw IllegalArgumentException()
        }
        /**
         * Accepts only forward-slash relative paths and returns them with backslashes, e.g.
         * "docs/a.txt" becomes "docs\a.txt"; the empty string passes only when allowEmpty is set.
         */
        fun normalize(path: String, allowEmpty: Boolean = false): String {
            if (allowEmpty && path.isEmpty()) {
                return path
            }
            require(
                path.isNotEmpty() &&
                    !path.contains('\\') &&
                    !path.contains(':') &&
                    !path.contains('\u0000'),
            ) {
                "Failed requirement."
            }
            // Splitting on '/' yields an empty segment for leading, trailing or doubled slashes,
            // so "/a", "a/" and "a//b" are all rejected, as are "." and "..".
            path.split('/').forEach { segment ->
                require(segment.isNotEmpty() && segment != "." && segment != "..") {
                    "Failed requirement."
                }
            }
            return path.replace('/', '\\')
        }
        /**
         * Avoids a stray separator when either side is empty, e.g. root "data" and path "x\y" give
         * "data\x\y", and an empty root returns the path unchanged.
         */
        fun join(root: String, path: String): String = when {
            root.isEmpty() -> path
            path.isEmpty() -> root
            else -> "$root\\$path"
        }
    }
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Replies are posted here because the worker thread produces them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker with a bounded queue of 8, so at most one call runs and eight wait; a further
     * call is rejected and answered as "busy".
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(8),
    )
    /**
     * Session tokens to open shares; only the worker thread touches this map, and teardown touches
     * it only after the worker has terminated.
     */
    private val sessions = mutableMapOf<String, Share>()
    /**
     * Handle tokens to open files, limited to 16 by "open".
     */
    private val handles = mutableMapOf<String, Handle>()
    /**
     * Set on detach and read from the worker, which is why it is volatile.
     */
    @Volatile
    private var closing = false
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(
            binding.binaryMessenger,
            "io.caldedex.app/smb_storage",
        )
        channel.setMethodCallHandler(this)
    }
    /**
     * Teardown blocks until the executor drains, so it runs on its own thread rather than the
     * caller's.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        closing = true
        channel.setMethodCallHandler(null)
        Thread(::teardown).start()
    }
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val requestBytes = call.argument<ByteArray>("bytes")
        // Oversized write blocks are refused before queueing; 256 * 1024 is 262144 bytes, the same
        // limit "write" and the client buffer use.
        if (requestBytes != null && requestBytes.size > 256 * 1024) {
            result.error("invalid", "SMB block limit exceeded", null)
            return
        }
        try {
            executor.execute { executeCall(call, result) }
        } catch (_: RejectedExecutionException) {
            result.error("busy", "SMB operation queue full", null)
        }
    }
    private fun executeCall(call: MethodCall, result: MethodChannel.Result) {
        // Calls still queued after detach do not run.
        if (closing) {
            return
        }
        try {
            val payload = dispatchCall(call)
            mainHandler.post { replySuccess(result, payload) }
        } catch (error: Exception) {
            val code = ErrorClassifier.classifyError(error)
            // Diagnostics are logged only for a package whose name ends in ".networkprobe",
            // listing up to six exception class names from the cause chain plus the SMB status, or
            // 0 when none is available.
            if (context.packageName.endsWith(".networkprobe")) {
                val types = generateSequence<Throwable>(error) { it.cause }
                    .take(6)
                    .joinToString(",") { it.javaClass.simpleName }
                val status = (error as? SMBApiException)?.statusCode ?: 0L
                Log.w(
                    "CorvelSMB",
                    "operation=${call.method} code=$code status=$status types=$types",
                )
            }
            mainHandler.post { replyError(result, code) }
        } finally {
            if (closing) {
                closeAllSessions()
            }
        }
    }
    /**
     * Finds the session a call belongs to and runs the call under that session's deadline;
     * "connect" and "localNetworkAvailable" have no session yet, so they bypass it.
     */
    private fun dispatchCall(call: MethodCall): Any? {
        if (call.method == "connect") {
            return handleCall(call)
        }
        if (call.method == "localNetworkAvailable") {
            return handleCall(call)
        }
        // Session-level methods name the session directly, while handle-level methods reach it
        // through the handle's stored session token.
        val sessionName = when (call.method) {
            "probeWritable", "list", "open", "disconnect" -> (
                PathUtils.requireArgument(call, "session")
            )
            else -> {
                // Closing an unknown handle succeeds with null, so repeated closes do not fail.
                val handle = handles[PathUtils.requireArgument(call, "handle")]
                    ?: if (call.method == "close") {
                        return null
                    } else {
                        throw IllegalArgumentException()
                    }
                handle.session
            }
        }
        // Disconnecting an unknown session likewise succeeds with null.
        val session = sessions[sessionName] ?: run {
            if (call.method == "disconnect") {
                return null
            }
            throw IllegalArgumentException()
        }
        val result = try {
            session.deadline.runWithDeadline(
                DeadlineSocketFactory.timeoutFor(call.method),
            ) {
                handleCall(call)
            }
        } catch (error: Throwable) {
            // After a failure, a closed deadline or a session already gone from the map means the
            // connection cannot be reused, so the session and its handles are dropped before
            // rethrowing.
            if (
                session.deadline.isClosed ||
                !sessions.containsKey(sessionName)
            ) {
                removeSession(sessionName, session)
            }
            throw error
        }
        // The same check after success also runs after "disconnect", whose closeSession has
        // already removed the token, so the deadline and client are closed again with errors
        // ignored.
        if (session.deadline.isClosed || !sessions.containsKey(sessionName)) {
            removeSession(sessionName, session)
        }
        return result
    }
    private fun replySuccess(result: MethodChannel.Result, payload: Any?) {
        if (!closing) {
            result.success(payload)
        }
    }

    private fun replyError(result: MethodChannel.Result, code: String) {
        if (!closing) {
            // Only the error code is reported; the exception text is not passed on.
            result.error(code, "SMB operation failed", null)
        }
    }
    /**
     * Shutdown lets queued tasks start, and each returns at once because closing is set; the loop
     * waits as long as a running call needs.
     */
    private fun teardown() {
        executor.shutdown()
        while (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
        }
        try {
            closeAllSessions()
        } finally {
            // The callback is posted even when closing sessions throws.
            mainHandler.post { notifyClosed() }
        }
    }

    private fun notifyClosed() {
        onClosed?.invoke()
    }
    private fun handleCall(call: MethodCall): Any? {
        when (call.method) {
            "connect" -> {
                // At most four sessions at once; a fifth "connect" fails with
                // IllegalArgumentException.
                require(sessions.size < 4)
                val root = PathUtils.normalize(
                    call.argument<String>("root").orEmpty(),
                    allowEmpty = true,
                )
                val address = SmbResolver().resolveHostAddress(
                    PathUtils.requireArgument(call, "host"),
                )
                val deadline = DeadlineSocketFactory()
                // Signing is required and DFS is off; the 256 KiB buffer matches the block limit
                // checked in onMethodCall.
                val client = SMBClient(
                    SmbConfig.builder()
                        .withAuthenticators(NtlmAuthenticator.Factory())
                        .withTimeout(5, TimeUnit.SECONDS)
                        .withWriteTimeout(20, TimeUnit.SECONDS)
                        .withSoTimeout(0)
                        .withSocketFactory(deadline.socketFactory)
                        .withDfsEnabled(false)
                        .withBufferSize(256 * 1024)
                        .withTransactBufferSize(64 * 1024)
                        .withSigningRequired(true)
                        .build(),
                )
                try {
                    // The share is stored only after connect, authentication and share access all
                    // succeed, so a partial failure leaves nothing in sessions.
                    val session = deadline.runWithDeadline {
                        val connection = client.connect(
                            address,
                            call.argument<Int>("port") ?: 445,
                        )
                        // The password is copied to a char array and wiped in the finally block,
                        // whether authentication succeeds or throws.
                        val chars = PathUtils.requireArgument(call, "password").toCharArray()
                        val shareSession = try {
                            connection.authenticate(
                                AuthenticationContext(
                                    PathUtils.requireArgument(call, "username"),
                                    chars,
                                    call.argument<String>("domain").orEmpty(),
                                ),
                            )
                        } finally {
                            chars.fill('\u0000')
                        }
                        // A share that is not a disk share fails this cast, and the catch below
                        // then closes the client.
                        val disk = shareSession.connectShare(
                            PathUtils.requireArgument(call, "share"),
                        ) as DiskShare
                        val token = UUID.randomUUID().toString()
                        Pair(
                            token,
                            Share(
                                client,
                                connection,
                                shareSession,
                                disk,
                                root,
                                deadline,
                            ),
                        )
                    }
                    sessions[session.first] = session.second
                    return session.first
                } catch (error: Exception) {
                    // Releases the deadline and client created above; close errors are ignored so
                    // the original error is the one rethrown.
                    deadline.close()
                    runCatching { client.close() }
                    throw error
                }
            }
            "probeWritable" -> {
                val session = sessions[PathUtils.requireArgument(call, "session")]
                    ?: throw IllegalArgumentException()
                // The random name avoids collisions, and FILE_CREATE below fails instead of
                // reusing an existing file.
                val path = PathUtils.join(
                    session.root,
                    ".corvel-write-probe-${UUID.randomUUID()}.tmp",
                )
                // No share access is granted to others, and FILE_DELETE_ON_CLOSE removes the probe
                // file once use closes it.
                val file = session.disk.openFile(
                    path,
                    EnumSet.of(
                        AccessMask.FILE_READ_DATA,
                        AccessMask.FILE_WRITE_DATA,
                        AccessMask.DELETE,
                    ),
                    null,
                    EnumSet.noneOf(SMB2ShareAccess::class.java),
                    SMB2CreateDisposition.FILE_CREATE,
                    EnumSet.of(
                        SMB2CreateOptions.FILE_NON_DIRECTORY_FILE,
                        SMB2CreateOptions.FILE_DELETE_ON_CLOSE,
                    ),
                )
                file.use {
                    val bytes = ByteArray(32)
                    SecureRandom().nextBytes(bytes)
                    // Writes 32 random bytes at offset 0, flushes, then reads them back; a short
                    // read or any byte mismatch fails check with IllegalStateException.
                    check(file.write(bytes, 0) == bytes.size.toLong())
                    file.flush()
                    val observed = ByteArray(bytes.size)
                    check(
                        file.read(observed, 0) == observed.size &&
                            observed.contentEquals(bytes),
                    )
                }
                return null
            }
            "list" -> {
                val session = sessions[PathUtils.requireArgument(call, "session")]
                    ?: throw IllegalArgumentException()
                // An empty path lists the session root itself.
                val relative = PathUtils.normalize(
                    call.argument<String>("path").orEmpty(),
                    allowEmpty = true,
                )
                val directory = session.disk.openDirectory(
                    PathUtils.join(session.root, relative),
                    EnumSet.of(AccessMask.FILE_LIST_DIRECTORY),
                    null,
                    EnumSet.allOf(SMB2ShareAccess::class.java),
                    SMB2CreateDisposition.FILE_OPEN,
                    null,
                )
                val entries = mutableListOf<Map<String, Any>>()
                directory.use {
                    for (item in it) {
                        if (item.fileName == "." || item.fileName == "..") {
                            continue
                        }
                        // A directory with more than 1000 entries, not counting "." and "..",
                        // fails the whole call rather than returning a truncated list.
                        if (entries.size >= 1000) {
                            throw IllegalArgumentException("Directory limit exceeded")
                        }
                        // The directory flag is tested from the attribute bit mask; size is the
                        // end-of-file value.
                        entries.add(
                            mapOf(
                                "name" to item.fileName,
                                "size" to item.endOfFile,
                                "directory" to (
                                    (item.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
                                ),
                            ),
                        )
                    }
                }
                return entries
            }
            "open" -> {
                // At most 16 open handles across all sessions.
                require(handles.size < 16)
                val sessionToken = PathUtils.requireArgument(call, "session")
                val session = sessions[sessionToken] ?: throw IllegalArgumentException()
                val path = PathUtils.normalize(PathUtils.requireArgument(call, "path"))
                // Only a Boolean true enables these flags; any other value, including a missing
                // argument, counts as false.
                val writable = call.argument<Any>("writable") == true
                val create = call.argument<Any>("create") == true
                // Creating a file is only allowed on a writable handle.
                require(!create || writable)
                val access = EnumSet.of(
                    AccessMask.FILE_READ_DATA,
                    AccessMask.FILE_READ_ATTRIBUTES,
                )
                if (writable) access.add(AccessMask.FILE_WRITE_DATA)
                // A writable handle lets others only read, while a read-only handle also allows
                // others to write; with create set, an existing file makes the open fail.
                val file = session.disk.openFile(
                    PathUtils.join(session.root, path),
                    access,
                    null,
                    if (writable) {
                        EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ)
                    } else {
                        EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE)
                    },
                    if (create) SMB2CreateDisposition.FILE_CREATE else SMB2CreateDisposition.FILE_OPEN,
                    EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
                )
                val token = UUID.randomUUID().toString()
                handles[token] = Handle(
                    sessionToken,
                    file,
                    writable,
                )
                return token
            }
            "close" -> {
                closeHandle(
                    PathUtils.requireArgument(call, "handle"),
                )
                return null
            }
            "disconnect" -> {
                val session = PathUtils.requireArgument(call, "session")
                try {
                    // Each handle's close is attempted and errors are ignored, then the session is
                    // closed and any remaining entries for it are removed even if closing threw.
                    handles.filterValues { it.session == session }
                        .keys
                        .toList()
                        .forEach { runCatching { closeHandle(it) } }
                } finally {
                    try {
                        closeSession(session)
                    } finally {
                        handles.entries.removeAll { it.value.session == session }
                    }
                }
                return null
            }
            "localNetworkAvailable" -> {
                val connectivity = context.getSystemService(
                    Context.CONNECTIVITY_SERVICE,
                ) as ConnectivityManager
                // Returns false when there is no active network or its capabilities are
                // unavailable; only Wi-Fi or Ethernet transport counts as local.
                val capabilities = connectivity.getNetworkCapabilities(
                    connectivity.activeNetwork,
                ) ?: return false
                return capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI,
                ) ||
                    capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET,
                    )
            }
            else -> {
                val handle = handles[PathUtils.requireArgument(call, "handle")]
                    ?: throw IllegalArgumentException()
                when (call.method) {
                    "read" -> {
                        // A missing offset becomes -1 and fails the requirement below, as does a
                        // count outside 1..262144.
                        val offset = call.argument<Number>("offset")?.toLong() ?: -1L
                        val count = call.argument<Int>("count") ?: 0
                        require(offset >= 0 && count in 1..256 * 1024)
                        val buffer = ByteArray(count)
                        val read = handle.file.read(buffer, offset)
                        // The buffer is trimmed to what was read, e.g. count 4096 with 100 bytes
                        // read returns 100 bytes, and zero or negative returns an empty array.
                        return if (read <= 0) ByteArray(0) else buffer.copyOf(read)
                    }
                    "write" -> {
                        // Writes on a handle opened without the writable flag fail with
                        // IllegalArgumentException.
                        require(handle.writable)
                        val offset = call.argument<Number>("offset")?.toLong() ?: -1L
                        val bytes = call.argument<ByteArray>("bytes") ?: throw IllegalArgumentException()
                        require(offset >= 0 && bytes.size in 1..256 * 1024)
                        val chunk = VerifiedChunk(bytes, offset)
                        val written = handle.file.write(chunk)
                        // A result outside 0..chunk.lastWriteSize raises IllegalStateException.
                        check(written in 0..chunk.lastWriteSize)
                        return written
                    }
                    "flush" -> {
                        handle.file.flush()
                        return null
                    }
                    "stat" -> {
                        val attributes = handle.file.fileInformation
                        // The identity pairs the server index number with creation time in
                        // milliseconds, e.g. "42:1000".
                        return mapOf(
                            "size" to attributes.standardInformation.endOfFile,
                            "identity" to "${attributes.internalInformation.indexNumber}:${attributes.basicInformation.creationTime.toEpochMillis()}",
                        )
                    }
                    else -> throw IllegalArgumentException()
                }
            }
        }
    }
    /**
     * The entry is removed only after close returns, so a failed close leaves the handle
     * registered.
     */
    private fun closeHandle(token: String) {
        val fileHandle = handles[token] ?: return
        fileHandle.file.close()
        handles.remove(token)
    }
    /**
     * The session leaves the map first; the nested finally blocks then attempt every close in
     * order even if an earlier one throws.
     */
    private fun closeSession(token: String) {
        val session = sessions.remove(token) ?: return
        try {
            session.disk.close()
        } finally {
            try {
                session.session.close()
            } finally {
                try {
                    session.connection.close()
                } finally {
                    session.client.close()
                }
            }
        }
    }
    /**
     * Drops the session and its handle entries without closing the files, then closes the deadline
     * and client, ignoring client errors.
     */
    private fun removeSession(token: String, session: Share) {
        sessions.remove(token)
        handles.entries.removeAll { it.value.session == token }
        session.deadline.close()
        runCatching { session.client.close() }
    }
    /**
     * Iterates a copy so entries can be removed during the loop; errors while closing are
     * swallowed and each session is still removed afterwards.
     */
    private fun closeAllSessions() {
        sessions.entries.toList().forEach { (token, session) ->
            try {
                session.deadline.runWithDeadline {
                    closeSessionHandles(token)
                }
            } catch (_: Exception) {
            } finally {
                removeSession(token, session)
            }
        }
        // Clears any handle whose session token no longer matches a session.
        handles.clear()
    }

    /**
     * Closes this session's handles, ignoring errors, before closing the session itself.
     */
    private fun closeSessionHandles(token: String) {
        handles.filterValues { it.session == token }
            .keys
            .toList()
            .forEach { runCatching { closeHandle(it) } }
        closeSession(token)
    }
}
