/*
 * Answers the `tv_home` channel: `status` and `takeLink` reply at once on the calling thread,
 * while `ensureChannel`, `apply` and `query` are first gated by `collectStatus` and the API level,
 * then run on one worker thread with replies posted back to the main looper. Launcher links arrive
 * through `onLinkReceived`, wait in the shared `linkBuffer` and reach Dart when it calls
 * `takeLink`. Channel setup looks up the app's existing preview channel before writing, then draws
 * a logo and can ask for the channel to be browsable. After `shutdownExecutor`, provider calls
 * reply with an executor error.
 */
package io.caldedex.app

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.device.LinkHolder
import app.device.LogoColors
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/// Implements the `tv_home` method channel on Android TV: reports TV provider status,
/// publishes the app's preview channel and applies or queries Watch Next and preview rows.
class TvHomeChannelHandler(
    private val activity: Activity,
    private val channel: MethodChannel,
) {
    companion object {
        // Shared by every handler instance; keeps the latest launcher link until `takeLink`.
        internal val linkBuffer = LinkHolder()
    }

    /**
     * Every `MethodChannel` reply and `invokeMethod` goes through this main-looper handler,
     * because worker jobs finish off the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Provider work runs on one daemon worker thread; replies are posted back to the main thread.
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "tunvio-tv-home").apply { isDaemon = true }
    }

    // Stores the launcher link and tells Dart that one is available.
    fun onLinkReceived(link: String) {
        linkBuffer.setLink(link)
        // Exceptions from `invokeMethod` are discarded, so a failed notice does not throw out of
        // the posted runnable; the link stays buffered for `takeLink`.
        mainHandler.post { runCatching { channel.invokeMethod("linkAvailable", null) } }
    }

    /**
     * Runs on the caller's thread. Only `supported` is a decision, taken by `canUseTvHome` from
     * the four probes; the other keys are raw diagnostics.
     */
    fun collectStatus(): Map<String, Any?> {
        val pm = activity.packageManager
        val sdkInt = Build.VERSION.SDK_INT
        // True only when some content provider resolves for the TvContract authority.
        val hasProvider = pm.resolveContentProvider(TvContract.AUTHORITY, 0) != null
        val isAmazon = isAmazonDevice(
            manufacturer = Build.MANUFACTURER,
            hasAmazonFeature = pm.hasSystemFeature("amazon.hardware.fire_tv"),
        )
        val isTv = isTvDevice(
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
            pm.hasSystemFeature("android.hardware.type.television"),
        )
        // `homePackage` is null when no default home activity resolves.
        val homePackage = pm.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo?.packageName
        return mapOf(
            "supported" to canUseTvHome(
                sdkInt = sdkInt,
                hasProvider = hasProvider,
                isAmazon = isAmazon,
                isTv = isTv,
            ),
            "sdk" to sdkInt,
            "hasProvider" to hasProvider,
            "isAmazon" to isAmazon,
            "isTv" to isTv,
            "homePackage" to homePackage,
            "packageName" to activity.packageName,
            "activityClass" to activity.javaClass.name,
        )
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "status" -> runGuarded(result) { result.success(collectStatus()) }
            "takeLink" -> result.success(linkBuffer.takeLink())
            "ensureChannel", "apply", "query" -> {
                // Status is recomputed on every gated call, and a RuntimeException while probing
                // counts as unsupported instead of failing the call.
                val supported = try {
                    collectStatus()["supported"] == true
                } catch (e: RuntimeException) {
                    false
                }
                // Both checks give the same `unsupported` error; the API level check matters
                // because the preview channel and program tables used below exist only from API 26
                // (O).
                if (!supported || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    result.error("unsupported", "TvProvider not available on this device", null)
                    return
                }
                when (call.method) {
                    "ensureChannel" -> {
                        // `displayName` defaults to "Tunvio", `requestBrowsable` is on only when
                        // explicitly true, and a missing `appLinkUri` is stored as a null column.
                        val displayName = call.argument<String>("displayName") ?: "Tunvio"
                        val appLinkUri = call.argument<String>("appLinkUri")
                        val requestBrowsable = call.argument<Boolean>("requestBrowsable") == true
                        submitToExecutor(result) {
                            upsertChannel(
                                displayName = displayName,
                                appLinkUri = appLinkUri,
                                requestBrowsable = requestBrowsable,
                            )
                        }
                    }
                    "query" -> submitToExecutor(result) { queryChannels() }
                    else -> {
                        // A non-Map payload is treated as an empty batch.
                        val payload = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                        // The payload is read on the main thread but parsed and written on the
                        // worker.
                        submitToExecutor(result) { applyOperations(payload) }
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    // Replies with an error when `block` throws a RuntimeException.
    private fun runGuarded(result: MethodChannel.Result, block: () -> Unit) {
        try {
            block()
        } catch (e: RuntimeException) {
            // Only RuntimeException is caught; a message-less exception replies with its simple
            // class name, e.g. "NullPointerException".
            result.error("tv_home", e.message ?: e.javaClass.simpleName, null)
        }
    }

    // Runs `work` on the worker thread and posts its outcome back as the reply.
    private fun submitToExecutor(result: MethodChannel.Result, work: () -> Any?) {
        try {
            executor.execute {
                // runCatching catches every Throwable from `work`, so each job that runs posts one
                // reply, and `result` is only touched from the main thread.
                val outcome = runCatching { work() }
                mainHandler.post {
                    outcome.fold(
                        onSuccess = { result.success(it) },
                        onFailure = { error ->
                            result.error("tv_home", error.message ?: error.javaClass.simpleName, null)
                        },
                    )
                }
            }
        } catch (e: RejectedExecutionException) {
            // `execute` rejects jobs after `shutdownExecutor`; replying here keeps the Dart call
            // from waiting without an answer.
            result.error("tv_home", "tv_home executor shut down", null)
        }
    }

    fun shutdownExecutor() {
        // shutdown lets queued jobs finish; only later submissions are rejected.
        runCatching { executor.shutdown() }
    }

    // Applies a batch of row writes and returns the ids of the inserted rows.
    private fun applyOperations(payload: Map<*, *>): List<Long> {
        // Operations run in order with no transaction: if one throws, the rest are skipped,
        // earlier writes stay and the reply is an error, so the collected ids are lost. For a
        // batch of insert, update, insert the result holds two ids in insert order; update and
        // delete row counts are ignored.
        val resolver = activity.contentResolver
        val insertedIds = mutableListOf<Long>()
        // The key types are not checked here; `parseOperations` gets the map as it came from Dart.
        @Suppress("UNCHECKED_CAST")
        for (op in parseOperations(payload as Map<String, Any?>)) {
            when (op) {
                is TableWrite.Insert -> {
                    val uri = resolver.insert(tableUri(op.table), wrapValues(op.values))
                        ?: error("insert into ${op.table} returned no uri")
                    insertedIds += ContentUris.parseId(uri)
                }
                is TableWrite.Update -> resolver.update(
                    buildProgramUri(op.table, op.rowId), wrapValues(op.values), null, null,
                )
                is TableWrite.Delete -> resolver.delete(
                    buildProgramUri(op.table, op.rowId), null, null,
                )
            }
        }
        return insertedIds
    }

    /**
     * One flat list with every `watchNext` row first, then the `preview` rows.
     */
    private fun queryChannels(): List<Any?> =
        queryTable("watchNext") + queryTable("preview")

    private fun queryTable(table: String): List<Any?> {
        val projection = projectionFor(table)
        val rows = ArrayList<Any?>()
        // A null cursor yields an empty list; `use` closes the cursor even if a row read throws.
        activity.contentResolver.query(tableUri(table), projection.toTypedArray(), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column positions follow the order of `projectionFor`: id, string, int, blob, then
                // the optional fifth column.
                val id = cursor.getLong(0)
                val stringValue = if (cursor.isNull(1)) null else cursor.getString(1)
                val intValue = if (cursor.isNull(2)) null else cursor.getInt(2)
                val blobValue = if (cursor.isNull(3)) null else cursor.getBlob(3)
                // The fifth column exists only in some tables' projections.
                val extraInt = if (projection.size > 4 && !cursor.isNull(4)) cursor.getInt(4) else null
                rows.add(rowToMap(table, id, stringValue, intValue, blobValue, extraInt))
            }
        }
        return rows
    }

    /**
     * Unknown table names throw, and `submitToExecutor` turns that into a `tv_home` error reply.
     */
    private fun buildProgramUri(table: String, rowId: Long): Uri = when (table) {
        "watchNext" -> TvContract.buildWatchNextProgramUri(rowId)
        "preview" -> TvContract.buildPreviewProgramUri(rowId)
        else -> throw IllegalArgumentException("tv_home: unknown table $table")
    }

    private fun tableUri(table: String): Uri = when (table) {
        "watchNext" -> TvContract.WatchNextPrograms.CONTENT_URI
        "preview" -> TvContract.PreviewPrograms.CONTENT_URI
        else -> throw IllegalArgumentException("tv_home: unknown table $table")
    }

    /**
     * Only null, String, Int, Long and ByteArray values from `toContentValue` can be stored; any
     * other type throws and aborts the rest of the batch.
     */
    private fun wrapValues(values: List<Pair<String, ColumnValue>>): ContentValues {
        val cv = ContentValues()
        for ((column, value) in values) {
            when (val v = toContentValue(value)) {
                null -> cv.putNull(column)
                is String -> cv.put(column, v)
                is Int -> cv.put(column, v)
                is Long -> cv.put(column, v)
                is ByteArray -> cv.put(column, v)
                else -> throw IllegalArgumentException("tv_home: no put for ${v.javaClass.simpleName}")
            }
        }
        return cv
    }

    // Creates or updates the app's preview channel and returns its id.
    private fun upsertChannel(
        displayName: String,
        appLinkUri: String?,
        requestBrowsable: Boolean,
    ): Long {
        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
            put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName)
            put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, appLinkUri)
            put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, "tunvio-main")
        }
        // Looking up the existing row first keeps a single preview channel for the app across
        // repeated `ensureChannel` calls: the first call inserts, later calls update that row.
        val existingId = findPreviewChannelId()
        val channelId = if (existingId != null) {
            resolver.update(TvContract.buildChannelUri(existingId), values, null, null)
            existingId
        } else {
            val uri = resolver.insert(TvContract.Channels.CONTENT_URI, values)
                ?: error("channel insert returned no uri")
            ContentUris.parseId(uri)
        }
        // A failed logo write is ignored, so the channel id is still returned.
        runCatching { writeChannelLogo(channelId) }
        if (requestBrowsable) {
            // Posted to the main thread, so it may run after the reply has been sent; its failure
            // never reaches Dart.
            mainHandler.post { runCatching { TvContract.requestChannelBrowsable(activity, channelId) } }
        }
        return channelId
    }

    // Finds the app's own preview channel by type and internal provider id.
    private fun findPreviewChannelId(): Long? {
        // Every returned row is scanned and the first match wins; a null type or provider id
        // compares unequal and is skipped.
        activity.contentResolver.query(
            TvContract.Channels.CONTENT_URI,
            arrayOf(
                TvContract.Channels._ID,
                TvContract.Channels.COLUMN_TYPE,
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID,
            ),
            null, null, null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.getString(1) == TvContract.Channels.TYPE_PREVIEW &&
                    cursor.getString(2) == "tunvio-main"
                ) return cursor.getLong(0)
            }
        }
        return null
    }

    // Draws the application icon on an opaque background and writes it as the channel logo.
    private fun writeChannelLogo(channelId: Long) {
        val icon = activity.packageManager.getApplicationIcon(activity.packageName)
        // A 160×160 canvas is filled with the background colour so transparent parts of the icon
        // become opaque; the icon is stretched to the full square whatever its aspect ratio.
        val bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(activity.getColor(LogoColors.BACKGROUND))
        icon.setBounds(0, 0, 160, 160)
        icon.draw(canvas)
        try {
            // If the provider gives no output stream, nothing is written; PNG is lossless, so the
            // quality value 100 has no effect.
            activity.contentResolver
                .openOutputStream(TvContract.buildChannelLogoUri(channelId))
                ?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            // In `finally`, the bitmap memory is freed even when compression or the stream throws.
            bitmap.recycle()
        }
    }
}
