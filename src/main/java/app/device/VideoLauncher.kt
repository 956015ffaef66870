/*
 * Handles an "open" method-channel call by passing a video URL to another app's player.
 * onMethodCall checks and converts the arguments. launchVideo builds a VIEW intent with optional
 * extras, checks that some activity can handle it and starts a chooser. Its string result, or any
 * exception it throws, is sent back through the channel result.
 */
package app.device

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/// Opens a video stream in an external player.
class VideoLauncher(private val activity: Activity) {
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "open" -> {
                val url = call.argument<String>("url")
                // A null or empty url is rejected before any intent is built.
                if (url.isNullOrEmpty()) {
                    result.error("badArgs", "url missing", null)
                    return
                }
                val title = call.argument<String>("title")
                val headers = call.argument<List<String>>("headers").orEmpty()
                // Reading the value as Number lets either an Int or a Long argument become a Long;
                // an absent value stays null.
                val positionMs = call.argument<Number>("positionMs")?.toLong()
                try {
                    result.success(launchVideo(url, title, headers, positionMs))
                } catch (e: Exception) {
                    // Exceptions other than ActivityNotFoundException pass out of launchVideo and
                    // are reported here as launchFailed with the exception message.
                    result.error("launchFailed", e.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }

    // Returns "launched", or "noApp" when no installed player can handle the stream.
    fun launchVideo(
        url: String,
        title: String?,
        headers: List<String>,
        positionMs: Long?
    ): String {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(url), "video/*")
            if (!title.isNullOrEmpty()) {
                putExtra("title", title)
            }
            // headers is only passed on when it has a non-zero, even number of entries; an
            // odd-length or empty list is dropped without notice.
            if (headers.size >= 2 && headers.size % 2 == 0) {
                putExtra("headers", headers.toTypedArray())
            }
            if (positionMs != null && positionMs > 0) {
                // The extra is an Int, so larger positions are clamped: 3000000000 ms becomes
                // 2147483647.
                putExtra("position", positionMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            }
        }
        // Querying first returns noApp without starting anything when no activity resolves the
        // intent.
        if (activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .isEmpty()) {
            return "noApp"
        }
        val chooser = Intent.createChooser(intent, null).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        }
        // The catch also maps a start that still fails, even though the query found a match, to
        // noApp.
        return try {
            activity.startActivity(chooser)
            "launched"
        } catch (e: ActivityNotFoundException) {
            "noApp"
        }
    }
}
