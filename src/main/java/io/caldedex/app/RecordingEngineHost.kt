package io.caldedex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.device.AlarmScheduler
import app.device.SmbStoragePlugin
import app.lifecycle.ServiceLifecycle
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

/// Owns a headless Flutter engine and routes the engine's `recording_bg` method channel
/// to the recording foreground service and the alarm scheduler.
object RecordingEngineHost {
    /**
     * Posting to this handler delays work until after the current reply, and runs it on the thread
     * the channel uses.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private var engine: FlutterEngine? = null

    private var channel: MethodChannel? = null

    private var appContext: Context? = null

    @Volatile
    private var active = false

    // Set once Dart has made a channel call on the current engine.
    @Volatile
    private var dartHasCalled = false

    // Actions that wait until the host is no longer busy.
    private val pendingActions: MutableList<() -> Unit> = mutableListOf()

    // Incremented for every engine lifetime, so a watchdog or reply captured for an older
    // engine does not stop a newer one.
    private var engineGeneration: Int = 0

    // Busy while an engine is active or a destroyed engine has not yet released its hold.
    val isBusy: Boolean get() = active || holdCount > 0

    val isActive: Boolean get() = active

    // Taken for each destroyed engine and released through the storage plugin's callback.
    private var holdCount: Int = 0

    // Releases one hold and runs the queued actions once the host is idle.
    fun releaseHold() {
        // Each engine destroyed by stopEngine takes one hold. Queued actions run only when the
        // last hold is gone and no engine is active.
        holdCount -= 1
        if (!isBusy) {
            // The list is copied and cleared first, so an action that queues more work does not
            // change the list being iterated.
            val actions = pendingActions.toList()
            pendingActions.clear()
            actions.forEach { it() }
        }
    }

    // Launches the headless engine unless the host is busy. `reason` is passed to the
    // Dart entrypoint as its only argument.
    fun startEngine(context: Context, reason: String) {
        // The request is dropped, not queued, while an engine is active or a hold is outstanding.
        if (isBusy) return
        val appCtx = context.applicationContext
        appContext = appCtx
        val flutterEngine = FlutterEngine(appCtx)
        // Register bundled plugins into this engine.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // This callback is the only place that releases the hold taken when this engine is
        // destroyed.
        flutterEngine.plugins.add(SmbStoragePlugin { releaseHold() })
        // The headless engine runs without ServiceLifecycle.
        flutterEngine.plugins.remove(ServiceLifecycle::class.java)
        val entrypoint = DartEntrypoint(
            FlutterInjector.instance().flutterLoader().findAppBundlePath(),
            "package:tunvio/services/transfer/recording_headless.dart",
            "recordingHeadlessMain",
        )
        // The handler is installed before the entrypoint runs, so Dart's first call always has a
        // receiver.
        val newChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, BG_CHANNEL)
        newChannel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
        engine = flutterEngine
        channel = newChannel
        dartHasCalled = false
        active = true
        // The watchdog captures this value. If a later engine has replaced this one, the stale
        // watchdog does nothing.
        val generation = ++engineGeneration
        flutterEngine.dartExecutor.executeDartEntrypoint(entrypoint, listOf(reason))
        // Watchdog: stop this engine if Dart has made no channel call within 20 s.
        mainHandler.postDelayed({
            // Any channel call from Dart disarms the watchdog for this engine.
            if (generation == engineGeneration && active && !dartHasCalled) stopEngine()
        }, ENGINE_TIMEOUT_MS)
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ctx = appContext
        // Every method, including unknown ones, counts as proof that Dart is alive.
        dartHasCalled = true
        when (call.method) {
            "ready" -> result.success(true)

            // Stops the engine and hands the next run over to an alarm.
            "handOverToAlarm" -> {
                // The value is read as Number because the standard codec sends small Dart ints as
                // Integer and larger ones as Long.
                val atMillis = call.argument<Number>("atMillis")?.toLong()
                if (atMillis == null || ctx == null) {
                    result.success(false)
                    // The stop is posted so that the reply reaches Dart before the engine is
                    // destroyed.
                    mainHandler.post { stop() }
                } else {
                    val title = call.argument<String>("title")
                    val text = call.argument<String>("text")
                    result.success(true)
                    mainHandler.post {
                        // The engine is destroyed before the alarm is set. The result of
                        // scheduleAlarm is not reported, because true was already sent.
                        stop()
                        AlarmScheduler.scheduleAlarm(ctx, atMillis, title, text)
                    }
                }
            }

            "startService" -> if (ctx != null) {
                // Missing strings become empty here, whereas scheduleAlarm passes null through.
                val title = call.argument<String>("title") ?: ""
                val text = call.argument<String>("text") ?: ""
                result.success(
                    RecordingForegroundService.startRecording(ctx, title, text),
                )
            } else {
                result.success(false)
            }

            "scheduleAlarm" -> {
                val atMillis = call.argument<Number>("atMillis")?.toLong()
                if (atMillis != null && ctx != null) {
                    result.success(
                        AlarmScheduler.scheduleAlarm(
                            ctx,
                            atMillis,
                            call.argument("title"),
                            call.argument("text"),
                        ),
                    )
                } else {
                    result.success(false)
                }
            }

            "cancelAlarm" -> {
                // The reply is true even when there is no context and nothing was cancelled.
                if (ctx != null) AlarmScheduler.cancelAlarm(ctx)
                result.success(true)
            }

            "requestNotificationPermission" -> result.success(false)

            "stopService" -> {
                // A missing flag counts as finished work.
                val workFinished = call.argument<Boolean>("workFinished") ?: true
                if (ctx != null) RecordingForegroundService.stopRecording(ctx, workFinished)
                result.success(true)
                // Stop the engine after this reply has been sent.
                mainHandler.post { stop() }
            }

            else -> result.notImplemented()
        }
    }

    // Asks Dart to stop its handoff work, then runs `onDone` once Dart has answered or the
    // watchdog has fired, whichever comes first.
    fun requestHandoffStop(onDone: () -> Unit) {
        val currentChannel = channel
        // If a newer engine starts before the ack or the watchdog, runAfterStop leaves that engine
        // running.
        val generation = engineGeneration
        // With no active engine, `onDone` still waits for any outstanding holds.
        if (currentChannel == null || !active) {
            runWhenIdle(onDone)
            return
        }
        // The watchdog and the ack share this flag, so `onDone` runs at most once.
        var done = false
        val watchdog = Runnable {
            if (done) return@Runnable
            done = true
            runAfterStop(generation, onDone)
        }
        mainHandler.postDelayed(watchdog, HANDOFF_ACK_TIMEOUT_MS)
        val ack = object : MethodChannel.Result {
            override fun success(result: Any?) = finish()

            override fun error(code: String, message: String?, details: Any?) = finish()

            override fun notImplemented() = finish()

            private fun finish() {
                if (done) return
                done = true
                mainHandler.removeCallbacks(watchdog)
                runAfterStop(generation, onDone)
            }
        }
        currentChannel.invokeMethod("handoffStop", null, ack)
    }

    // Sends a wake ping to Dart once it has made a channel call.
    fun notifySchedulerWake() {
        // A ping sent before Dart's first call is dropped.
        if (dartHasCalled) channel?.invokeMethod("schedulerWake", null)
    }

    fun notifyTimeoutFinalize() {
        channel?.invokeMethod("timeoutFinalize", null)
    }

    // Stops the engine if it is still the one of `generation`, then runs or queues `action`.
    private fun runAfterStop(generation: Int, action: () -> Unit) {
        if (generation == engineGeneration) stopEngine()
        runWhenIdle(action)
    }

    // Stops the current engine, if any.
    fun stop() {
        stopEngine()
    }

    private fun stopEngine() {
        // The handler is detached first, so no call is dispatched to an engine being destroyed.
        channel?.setMethodCallHandler(null)
        channel = null
        // A hold is taken only when an engine existed, so calling stop twice takes one hold.
        if (engine != null) holdCount += 1
        engine?.destroy()
        engine = null
        dartHasCalled = false
        active = false
    }

    private fun runWhenIdle(action: () -> Unit) {
        // When the host is idle the action runs at once, on the caller's thread.
        if (isBusy) pendingActions.add(action) else action()
    }

    // Stops an active engine unless the recording service is running. Returns whether
    // the engine was stopped.
    fun tryStopEngine(): Boolean {
        if (!active) return false
        // While the recording service runs, the engine is kept.
        if (RecordingForegroundService.isRunning) return false
        stopEngine()
        return true
    }

    private const val BG_CHANNEL = "io.caldedex.app/recording_bg"

    private const val ENGINE_TIMEOUT_MS = 20_000L

    private const val HANDOFF_ACK_TIMEOUT_MS = 8_000L
}
