/*
 * Lets tests act as the Dart side of the engine's messenger. call sends one method call and spins
 * the main looper until its Reply is done. listen installs a Dart handler that records
 * native-to-Dart calls, and dart reaches an activity's messenger.
 */
package io.caldedex.app

import android.os.Looper
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** One reply as the Dart side sees it. */
class Reply : MethodChannel.Result {
    /**
     * Each callback sets done last, so the other fields are already filled when the wait sees done
     * as true.
     */
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    override fun error(code: String, message: String?, details: Any?) { this.code = code; this.message = message; done = true }
    override fun notImplemented() { notImplemented = true; done = true }
}

/** Runs the main looper until [until] holds; worker threads post their replies there. */
fun awaitMain(timeoutMs: Long = 15_000, until: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle runs every task already due on the main looper, including replies posted there by
        // other threads.
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        // After the timeout, 15 s by default, this fails with IllegalStateException("no reply in
        // time").
        check(System.currentTimeMillis() < end) { "no reply in time" }
        Thread.sleep(5)
    }
}

/** Sends [method] on io.caldedex.app/[channel] as Dart would, and waits for the reply. */
fun DartMessenger.call(channel: String, method: String, args: Any? = null): Reply {
    val reply = Reply()
    send("io.caldedex.app/$channel", method, args, reply)
    // A reply is complete after success, error or notImplemented, whichever comes first.
    awaitMain { reply.done }
    return reply
}

/** Records what native code invokes on the Dart side of io.caldedex.app/[channel]. */
fun DartMessenger.listen(channel: String, answer: Any? = null): MutableList<MethodCall> {
    val calls = mutableListOf<MethodCall>()
    // Every call is recorded and answered with the same answer value.
    setDartHandler("io.caldedex.app/$channel") { call, result -> calls += call; result.success(answer) }
    return calls
}

/**
 * The !! fails when the activity has no engine attached.
 */
val MainActivity.dart: DartMessenger get() = flutterEngine!!.dartExecutor.binaryMessenger
