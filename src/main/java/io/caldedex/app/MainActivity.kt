/*
 * Wires the Flutter engine's method channels, all named under one prefix, to the native helpers,
 * and forwards launch and new-intent links to the tv_home handler. configureFlutterEngine creates
 * the handlers and keeps references to those that own threads or state; cleanUpFlutterEngine shuts
 * those down. Most channels go through serve. Its block either returns the reply value or a Reply
 * marker, and any exception it throws becomes an error whose code is the channel's short name.
 */
package io.caldedex.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.device.DigestRegistry
import app.device.KeepAliveLocks
import app.device.NativeLibScanner
import app.device.PlaybackFocusController
import app.device.PlaybackItemState
import app.device.RecordingStore
import app.device.SmbStoragePlugin
import app.device.TraceParser
import app.device.UpdateInstaller
import app.device.VideoLauncher
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Joins the native helpers to the Flutter engine's channels and hands TV home links on. */
class MainActivity : FlutterActivity() {
    /**
     * Each of these fields is null until configureFlutterEngine runs. They are read by link
     * delivery and by engine clean-up.
     */
    private var tvHome: TvHomeChannelHandler? = null
    private var digests: DigestRegistry? = null
    internal var playback: PlaybackFocusController? = null
        private set

    /** How a channel block's value is answered when it is no reply value. */
    private enum class Reply { NOT_IMPLEMENTED, LATER }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created activity carries the link that its first creation already handed on.
        deliverLink(intent, handled = savedInstanceState != null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see the new link, not the launch
        // one.
        setIntent(intent)
        // A new intent is always delivered as unhandled.
        deliverLink(intent, handled = false)
    }

    private fun deliverLink(intent: Intent?, handled: Boolean) {
        // tvHomeDeepLink decides from the scheme, data, flags and handled state whether a link is
        // handed on. A null intent passes zero flags.
        val link = tvHomeDeepLink(intent?.scheme, intent?.dataString, intent?.flags ?: 0, handled) ?: return
        // super.onCreate has already configured the engine, so tvHome is normally set here. If it
        // is not, the link is dropped.
        tvHome?.onLinkReceived(link)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(SmbStoragePlugin())
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        val tvChannel = MethodChannel(messenger, "$PREFIX/tv_home")
        // The handler keeps its channel so it can invoke methods on the Dart side.
        val tv = TvHomeChannelHandler(this, tvChannel).also { tvHome = it }
        tvChannel.setMethodCallHandler(tv::onMethodCall)
        MethodChannel(messenger, "$PREFIX/video").setMethodCallHandler(VideoLauncher(this)::onMethodCall)
        MethodChannel(messenger, "$PREFIX/updater").setMethodCallHandler(UpdateInstaller(this)::handleCall)

        // acquire and release map their Unit result to null, because the standard codec cannot
        // encode Unit. A call without an owner throws in required, which replies with error code
        // "keep_alive".
        serve(messenger, "keep_alive") { call, _ ->
            when (call.method) {
                "acquire" -> KeepAliveLocks.acquire(applicationContext, required(call, "owner")).let { null }
                "release" -> KeepAliveLocks.release(required(call, "owner")).let { null }
                "activeOwners" -> KeepAliveLocks.activeOwners()
                else -> Reply.NOT_IMPLEMENTED
            }
        }

        // The registry is kept in a field so clean-up can close it. Ids arrive as any Number and
        // are converted by id().
        val registry = DigestRegistry().also { digests = it }
        serve(messenger, "digest") { call, _ ->
            when (call.method) {
                "newDigest" -> registry.newDigest()
                "update" -> registry.update(id(call), required(call, "bytes")).let { null }
                "finish" -> registry.finish(id(call))
                "discard" -> registry.discard(id(call)).let { null }
                else -> Reply.NOT_IMPLEMENTED
            }
        }

        serve(messenger, "diagnostics") { call, _ ->
            when (call.method) {
                "describeInstallation" -> NativeLibScanner.describeInstallation(applicationInfo)
                "isAbiMismatch" -> NativeLibScanner.isAbiMismatch(applicationInfo)
                "anrFrames" -> anrFrames()
                else -> Reply.NOT_IMPLEMENTED
            }
        }

        // requestHandoffStop returns LATER, so serve sends nothing now. The callback answers with
        // success(null) whenever the engine host calls it. An exception raised later in that
        // callback is not caught by serve.
        serve(messenger, "recording") { call, result ->
            when (call.method) {
                "isRecording" -> RecordingStore.isRecording(this)
                "requestHandoffStop" -> RecordingEngineHost.requestHandoffStop { result.success(null) }.let { Reply.LATER }
                "tryStopEngine" -> RecordingEngineHost.tryStopEngine()
                else -> Reply.NOT_IMPLEMENTED
            }
        }

        val playbackChannel = MethodChannel(messenger, "$PREFIX/playback")
        // Each command the controller emits is sent to Dart as "command" with the enum name, for
        // example "PAUSE".
        val controller = PlaybackFocusController(this) { playbackChannel.invokeMethod("command", it.name) }
        playback = controller
        // The comparisons with true make a missing or non-boolean flag false. Number accepts
        // either Integer or Long from the codec. A missing position becomes 0, while a missing
        // duration stays null.
        serve(messenger, "playback") { call, _ ->
            when (call.method) {
                "update" -> controller.updateState(
                    PlaybackItemState(
                        title = call.argument<String>("title").orEmpty(),
                        subtitle = call.argument<String>("subtitle"),
                        artworkUrl = call.argument<String>("artworkUrl"),
                        isPlaying = call.argument<Any>("isPlaying") == true,
                        isLive = call.argument<Any>("isLive") == true,
                        durationMs = call.argument<Number>("durationMs")?.toLong(),
                        positionMs = call.argument<Number>("positionMs")?.toLong() ?: 0L,
                    ),
                ).let { null }
                "release" -> controller.release().let { null }
                else -> Reply.NOT_IMPLEMENTED
            }
        }
    }

    /**
     * This releases what configureFlutterEngine created; each call is skipped when that helper was
     * never made.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        tvHome?.shutdownExecutor()
        digests?.close()
        playback?.release()
    }

    /** Frames of the newest ANR that Android keeps for this package; empty when there is none. */
    private fun anrFrames(): List<String> {
        // ApplicationExitInfo exists only from Android 11 (R), so older devices report no frames.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        // Pid 0 and maxNum 0 request every recorded exit of the package. The list is ordered
        // newest first, so the first ANR is the newest one.
        val exits = (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getHistoricalProcessExitReasons(packageName, 0, 0)
        // An ANR record without a trace stream also yields an empty list.
        val trace = exits.firstOrNull { it.reason == ApplicationExitInfo.REASON_ANR }
            ?.traceInputStream?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: return emptyList()
        return TraceParser.selectFrames(trace, packageName)
    }

    /**
     * Sets the handler of channel [name]: the block's value is the reply, and its exception answers
     * an error with the channel's short name as code.
     */
    private fun serve(messenger: BinaryMessenger, name: String, block: (MethodCall, MethodChannel.Result) -> Any?) {
        // The block's value is dispatched three ways. NOT_IMPLEMENTED answers notImplemented,
        // LATER leaves the result to the block's own callback, and anything else, including null,
        // is sent as success.
        MethodChannel(messenger, "$PREFIX/$name").setMethodCallHandler { call, result ->
            try {
                when (val value = block(call, result)) {
                    Reply.NOT_IMPLEMENTED -> result.notImplemented()
                    Reply.LATER -> Unit
                    else -> result.success(value)
                }
            } catch (e: Exception) {
                // The code is the short name, for example "keep_alive", and the message falls back
                // to the exception's class name. An acquire without an owner replies with code
                // keep_alive and message "owner missing".
                result.error(name, e.message ?: e.javaClass.simpleName, null)
            }
        }
    }

    /**
     * An absent or null argument throws IllegalArgumentException("<key> missing"), which serve
     * turns into an error reply.
     */
    private fun <T> required(call: MethodCall, key: String): T =
        call.argument<T>(key) ?: throw IllegalArgumentException("$key missing")

    /**
     * Any numeric id is accepted; a Long 5 becomes 5.
     */
    private fun id(call: MethodCall): Int = required<Number>(call, "id").toInt()

    private companion object {
        const val PREFIX = "io.caldedex.app"
    }
}
