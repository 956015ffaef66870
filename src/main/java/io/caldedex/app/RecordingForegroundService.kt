/*
 * Runs a recording as a foreground service. The start intent carries the notification's title and
 * text. On each start, the service enters the foreground with that notification, holds the
 * keep-alive locks under its own owner name and marks the recording active in RecordingStore.
 * Destroying the service releases its locks and clears isRunning. The stored recording flag,
 * however, is cleared only by stopRecording when the work has finished. A foreground time-out from
 * the platform is passed on to the engine host.
 */
package io.caldedex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import app.device.KeepAliveLocks
import app.device.RecordingStore

/** Foreground service that keeps the device awake while a recording runs. */
class RecordingForegroundService : Service() {
    /**
     * Returning null means clients cannot bind; the service only runs through start requests.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras, or a null intent, give an empty title and text.
        val notification = buildNotification(
            intent?.getStringExtra(EXTRA_TITLE).orEmpty(),
            intent?.getStringExtra(EXTRA_TEXT).orEmpty(),
        )
        // From Android 10 the service type is passed explicitly, and it must match the type the
        // manifest declares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // After startForegroundService, this call must come promptly or the platform stops the
            // app, so it runs before any other work.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // The flag is set only once the service is in the foreground.
        isRunning = true
        // The locks are shared with owners that Dart adds through keep_alive, and they stay held
        // until every owner has released them.
        KeepAliveLocks.acquire(this, OWNER)
        RecordingStore.setRecordingActive(this, true)
        // NOT_STICKY means the platform does not restart the service after its process is killed.
        return START_NOT_STICKY
    }

    /**
     * The platform calls this when the foreground type's time limit runs out. The engine host is
     * told so it can finish the recording.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        RecordingEngineHost.notifyTimeoutFinalize()
    }

    /**
     * The locks are released before super, so a destroyed service never keeps the device awake.
     */
    override fun onDestroy() {
        KeepAliveLocks.release(OWNER)
        isRunning = false
        super.onDestroy()
    }

    private fun buildNotification(title: String, text: String): Notification {
        // Android 8 and later need a notification channel. Creating an existing channel again
        // leaves it unchanged, and low importance makes the notification silent.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.recording_channel), NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return builder
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
        private const val CHANNEL_ID = "recording"
        /**
         * startForeground rejects id 0, so this id must stay nonzero.
         */
        private const val NOTIFICATION_ID = 4718
        /**
         * The service's owner name in KeepAliveLocks.
         */
        private const val OWNER = "recording"

        /** True from the service's start until it is destroyed. */
        @Volatile
        var isRunning = false
            /**
             * Only the service's own lifecycle changes this flag.
             */
            private set

        /** Starts the service in the foreground; false when Android refuses the start. */
        fun startRecording(context: Context, title: String, text: String): Boolean {
            val intent = Intent(context, RecordingForegroundService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text)
            // A null ComponentName (no such service) or a thrown exception, such as a start
            // refused from the background, gives false.
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                } != null
            } catch (e: Exception) {
                false
            }
        }

        /** Stops the service; only finished work clears the recording flag. */
        fun stopRecording(context: Context, workFinished: Boolean) {
            // With false, RecordingStore still reports an active recording after the service has
            // stopped.
            if (workFinished) RecordingStore.setRecordingActive(context, false)
            context.stopService(Intent(context, RecordingForegroundService::class.java))
        }
    }
}
