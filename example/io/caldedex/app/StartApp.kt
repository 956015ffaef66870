/*
 * Drives the running app from a script rather than asserting anything. It prepares the host,
 * launches MainActivity and installs a printing Dart handler on every channel. It then replays the
 * calls file line by line through the DartMessenger helpers in Dart.kt. Each call spins the main
 * looper until its reply arrives, so output appears in file order, and native invocations print
 * between the replies that caused them.
 */
package io.caldedex.app

import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start: Robolectric launches MainActivity as Android would, with the `-Dlink` given as its
 * launch link if there is one, and this example plays the Dart side. It reads the calls in the file
 * that `-Dcalls` names, one a line as `channel method {json arguments}`, sends each on the running
 * engine, and prints each reply and every call that native code invokes on a channel.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Run as a JUnit test only so that Robolectric supplies the Android runtime.
     */
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        AndroidHost.installTvProvider(app)
        AndroidHost.installVideoPlayer(app)
        // With a link, the activity starts from an ACTION_VIEW intent whose data
        // MainActivity.deliverLink reads. Without one, it starts as a launcher MAIN intent with no
        // data.
        val intent = System.getProperty("link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() takes the activity through create, start and resume, so configureFlutterEngine
        // has registered every channel before the messenger is read.
        val dart = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().dart
        // Handlers are set before any call is replayed, so invocations that native code makes
        // while handling a call are printed too. Each one is answered with success(null).
        for (channel in CHANNELS) {
            dart.setDartHandler("io.caldedex.app/$channel") { call, result ->
                println("native calls $channel ${call.method} ${show(call.arguments)}")
                result.success(null)
            }
        }
        // The calls property must be set, because File rejects a null path. Lines are trimmed
        // before the empty and comment checks below.
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // The limit of 3 keeps JSON with spaces in one part. For example, `digest update
            // {"id": 1, "bytes": "ab"}` splits into "digest", "update" and the whole JSON text.
            // Each line needs at least a channel and a method.
            val parts = line.split(Regex("\\s+"), limit = 3)
            // A line without JSON sends null arguments. The JSON text must parse as an object.
            val reply = dart.call(parts[0], parts[1], parts.getOrNull(2)?.let { toDart(JSONObject(it)) })
            // A not-implemented reply is checked before the error code, and only a reply with
            // neither is shown as a value.
            val answer = when {
                reply.notImplemented -> "not implemented"
                reply.code != null -> "error ${reply.code}: ${reply.message}"
                else -> show(reply.value)
            }
            println("${parts[0]} ${parts[1]} -> $answer")
        }
        awaitMain { true }
    }

    /** JSON as Dart's codec hands it over; a string under `bytes` arrives as its UTF-8 bytes. */
    private fun toDart(value: Any?, key: String? = null): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toDart(value.get(it), it) }
        is JSONArray -> List(value.length()) { toDart(value.get(it)) }
        // JSONObject.NULL is matched by equality and becomes Kotlin null. For example,
        // {"id":1,"bytes":"ab"} becomes a map with id=1 and bytes as the two UTF-8 bytes of "ab".
        // The key is passed only to the direct values of an object, so strings inside an array
        // under bytes stay strings.
        JSONObject.NULL -> null
        is String -> if (key == "bytes") value.toByteArray() else value
        else -> value
    }

    /**
     * Byte arrays print as two lowercase hex digits per byte; for example, "ab" as bytes prints
     * 6162. Maps and lists are shown recursively, and everything else uses toString.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> value.joinToString("") { "%02x".format(it) }
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    /**
     * These suffixes are appended to the app's channel prefix, so every channel in this list gets
     * a printing handler.
     */
    private companion object {
        val CHANNELS = listOf("tv_home", "video", "updater", "keep_alive", "digest", "diagnostics", "recording", "playback", "smb_storage")
    }
}
