/*
 * Schedules a single exact RTC wake-up broadcast for the next recording start and handles it when
 * it fires. scheduleAlarm and cancelAlarm build the same PendingIntent, so each replaces or
 * cancels the one pending alarm. Both keep RecordingStore's stored next start in step with that
 * alarm. When the alarm fires, AlarmReceiver clears the stored start and starts the foreground
 * service with the title and text carried in the intent. It then either notifies the active engine
 * host or starts the engine.
 */
package app.device

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import io.caldedex.app.RecordingEngineHost
import io.caldedex.app.RecordingForegroundService

/** Sets the exact wake-up alarm that starts the next recording, and receives it. */
object AlarmScheduler {
    /**
     * The extra keys are shared by the scheduling side and AlarmReceiver, so both must use these
     * constants.
     */
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_TEXT = "text"

    /** True when the alarm was set; false when exact alarms are not permitted or setting throws. */
    fun scheduleAlarm(context: Context, atMillis: Long, title: String?, text: String?): Boolean {
        return try {
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // From Android 12, exact alarms need the user's permission. Returning here leaves
            // RecordingStore untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                return false
            }
            val intent = alarmIntent(context).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TEXT, text)
            // RTC_WAKEUP takes wall-clock epoch milliseconds, and the AllowWhileIdle variant still
            // fires while the device dozes.
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent(context, intent))
            // The next start is stored only after the alarm is set, so a throwing call leaves no
            // stale start behind.
            RecordingStore.scheduleNextStart(context, atMillis)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun cancelAlarm(context: Context) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PendingIntent matching ignores extras, so a bare intent to the receiver matches and
        // cancels the scheduled one.
        alarms.cancel(pendingIntent(context, alarmIntent(context)))
        RecordingStore.clearNextStart(context)
    }

    private fun alarmIntent(context: Context) = Intent(context, AlarmReceiver::class.java)

    // One request code, so a new alarm replaces the pending one and cancel matches it.
    private fun pendingIntent(context: Context, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Starts the recording service and wakes or starts the headless engine. */
    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The stored start is cleared before anything else, since this alarm is no longer
            // pending. Missing title or text extras become empty strings.
            RecordingStore.clearNextStart(context)
            RecordingForegroundService.startRecording(
                context,
                intent.getStringExtra(EXTRA_TITLE) ?: "",
                intent.getStringExtra(EXTRA_TEXT) ?: "",
            )
            // A running engine is only woken; otherwise a new engine is started with "alarm" as
            // its reason.
            if (RecordingEngineHost.isActive) {
                RecordingEngineHost.notifySchedulerWake()
            } else {
                RecordingEngineHost.startEngine(context, "alarm")
            }
        }
    }
}
