/*
 * Persists a recording flag and a next-start time in one private SharedPreferences file. Writes
 * use synchronous commit, and any failure is swallowed. Reads count recording as active unless the
 * flag is false and a next-start time of -1 is stored, which is the value clearNextStart writes.
 */
package app.device

import android.content.Context

internal object RecordingStore {
  fun setRecordingActive(context: Context, active: Boolean) {
    try {
      context.getSharedPreferences("tunvio_recording", Context.MODE_PRIVATE)
        .edit().putBoolean("recording_active", active).commit()
    } catch (e: Exception) { }
  }

  fun isRecording(context: Context): Boolean {
    return try {
      val prefs = context.getSharedPreferences("tunvio_recording", Context.MODE_PRIVATE)
      if (prefs.getBoolean("recording_active", false)) {
        true
      } else if (prefs.contains("next_start_ms")) {
        // For example, flag false with next_start_ms 0 returns true. Only the stored -1 returns
        // false.
        prefs.getLong("next_start_ms", -1) != -1L
      } else {
        true
      }
    } catch (e: Exception) {
      true // fail closed
    }
  }

  fun scheduleNextStart(context: Context, timeMs: Long) { storeNextStart(context, timeMs) }
  fun clearNextStart(context: Context) { storeNextStart(context, -1) }
  private fun storeNextStart(context: Context, timeMs: Long) {
    try {
      context.getSharedPreferences("tunvio_recording", Context.MODE_PRIVATE)
        .edit().putLong("next_start_ms", timeMs).commit()
    } catch (e: Exception) { }
  }
}
