/*
 * Tests the recording path. A scheduled alarm fires and starts RecordingForegroundService, which
 * has RecordingEngineHost start a headless Dart engine. The registered entry point
 * "recordingHeadlessMain" captures that engine's messenger and each start reason. Tests call the
 * engine's "recording_bg" channel through that messenger, as the background Dart code would, and
 * call the foreground "recording" channel through a MainActivity. RecordingEngineHost is a shared
 * object, so @After destroys the service, stops the engine and waits until the host is no longer
 * busy, which keeps one test's engine out of the next.
 */
package io.caldedex.app

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.os.Looper
import app.device.AlarmScheduler
import app.device.KeepAliveLocks
import app.device.RecordingStore
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Set only once the host runs the entry point, so `bg` fails in a test that has not started an
     * engine.
     */
    private var dart: DartMessenger? = null
    private val reasons = mutableListOf<String>()
    private var service: ServiceController<RecordingForegroundService>? = null

    @Before
    fun registerDartMain() {
        // Lets the shadow allow exact alarms before any test schedules one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // When the host starts an engine, this receives its messenger and start reason, e.g.
        // "alarm" when the alarm starts the service.
        DartExecutor.mains["recordingHeadlessMain"] = DartExecutor.DartMain { messenger, args ->
            dart = messenger
            reasons += args
        }
    }

    @After
    fun stopAll() {
        service?.destroy()
        RecordingEngineHost.stop()
        awaitMain { !RecordingEngineHost.isBusy }
    }

    private fun bg(method: String, args: Any? = null) = dart!!.call("recording_bg", method, args)

    /** Fires the next alarm, and starts the service as Android would on the recorded start. */
    private fun fireAlarm() {
        // Fires the earliest scheduled alarm, then idles so the work it triggers runs and records
        // a service start.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        // Builds the service from the recorded intent, with start flags 0 and start id 1.
        service = Robolectric.buildService(RecordingForegroundService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun theAlarmStartsTheServiceAndTheEngine() {
        // Schedules a start at 60_000 with title "Match" and text "Live", which must appear in the
        // foreground notification.
        assertTrue(AlarmScheduler.scheduleAlarm(app, 60_000, "Match", "Live"))
        fireAlarm()
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("Match", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Live", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("recording"), KeepAliveLocks.activeOwners())
        assertEquals(listOf("alarm"), reasons)

        assertEquals(true, bg("ready").value)
        assertEquals(true, bg("startService", mapOf("title" to "t")).value)
        // Rescheduling at 90_000 replaces the fired alarm as the next one; cancelAlarm then leaves
        // no alarm scheduled.
        assertEquals(true, bg("scheduleAlarm", mapOf("atMillis" to 90_000)).value)
        assertEquals(90_000L, shadowOf(alarms).peekNextScheduledAlarm()!!.triggerAtTime)
        assertEquals(true, bg("cancelAlarm").value)
        assertEquals(0, shadowOf(alarms).scheduledAlarms.size)
        // The permission request answers false here.
        assertTrue(bg("requestNotificationPermission").value == false)
        // An unknown method answers notImplemented rather than an error.
        assertTrue(bg("bogus").notImplemented)
        // stopService ends the engine and sends a stop for the service.
        assertEquals(true, bg("stopService", mapOf("workFinished" to false)).value)
        assertFalse(RecordingEngineHost.isActive)
        assertEquals(RecordingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun handOverToAlarmStopsTheEngineAndSetsTheNextAlarm() {
        RecordingEngineHost.startEngine(app, "manual")
        // The handover stops the engine and schedules the next start at 120_000. Recording still
        // reads true, since a next start is pending.
        assertEquals(true, bg("handOverToAlarm", mapOf("atMillis" to 120_000L, "title" to "Next")).value)
        assertFalse(RecordingEngineHost.isActive)
        assertEquals(120_000L, shadowOf(alarms).peekNextScheduledAlarm()!!.triggerAtTime)
        assertTrue(RecordingStore.isRecording(app))
    }

    @Test
    fun recordingReadsFailClosed() {
        // With nothing stored, recording reads true. It reads false only when the next start is
        // cleared and the active flag is not set, and true again once either is set.
        assertTrue(RecordingStore.isRecording(app))
        RecordingStore.clearNextStart(app)
        assertFalse(RecordingStore.isRecording(app))
        RecordingStore.scheduleNextStart(app, 5)
        assertTrue(RecordingStore.isRecording(app))
        RecordingStore.clearNextStart(app)
        RecordingStore.setRecordingActive(app, true)
        assertTrue(RecordingStore.isRecording(app))
    }

    @Test
    fun theWatchdogStopsAnEngineWhoseDartNeverCalls() {
        RecordingEngineHost.startEngine(app, "manual")
        // After 19 s the engine is still running; after 21 s in total the watchdog has stopped it,
        // so its limit lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertTrue(RecordingEngineHost.isActive)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(RecordingEngineHost.isActive)
    }

    @Test
    fun aHandoffStopAnswersOnceTheDestroyedEngineHasClosed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        RecordingEngineHost.startEngine(app, "manual")
        var ack: MethodChannel.Result? = null
        // Holds the background engine's answer to "handoffStop" so the test decides when to give
        // it.
        dart!!.setDartHandler("io.caldedex.app/recording_bg") { call, result -> if (call.method == "handoffStop") ack = result }
        val reply = Reply()
        main.dart.send("io.caldedex.app/recording", "requestHandoffStop", null, reply)
        shadowOf(Looper.getMainLooper()).idle()
        // Answering the handoff makes the engine inactive but the host stays busy until the engine
        // has closed; the foreground reply waits for that.
        ack!!.success(null)
        assertFalse(RecordingEngineHost.isActive)
        assertTrue(RecordingEngineHost.isBusy)
        assertFalse(reply.done)
        awaitMain { reply.done }
        assertFalse(RecordingEngineHost.isBusy)
    }

    @Test
    fun theEngineStaysWhileTheServiceRunsAndRecordingReadsTheStop() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(AlarmScheduler.scheduleAlarm(app, 60_000, null, null))
        fireAlarm()
        // While the service runs, tryStopEngine answers false and the engine stays.
        assertEquals(false, main.dart.call("recording", "tryStopEngine").value)
        assertTrue(RecordingEngineHost.isActive)
        // A stop with workFinished false still reads as recording; only workFinished true makes
        // isRecording false.
        RecordingForegroundService.stopRecording(app, workFinished = false)
        assertEquals(true, main.dart.call("recording", "isRecording").value)
        RecordingForegroundService.stopRecording(app, workFinished = true)
        assertEquals(false, main.dart.call("recording", "isRecording").value)
        // Once the service is destroyed, tryStopEngine can stop the engine.
        service!!.destroy()
        service = null
        assertEquals(true, main.dart.call("recording", "tryStopEngine").value)
    }
}
