package app.device

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager

/**
 * Wake lock and Wi-Fi lock shared by named keep-alive owners. All entry points are synchronized,
 * lock failures are nonfatal, and each wake-lock hold has a bounded expiry.
 */
object KeepAliveLocks {
    // Upper bound on each wake-lock hold (12 hours).
    private const val MAX_HOLD_MS = 12L * 60L * 60L * 1000L
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private val owners = OwnerRegistry()

    @Synchronized
    fun acquire(context: Context, owner: String) {
        // A repeated owner changes nothing, not even the wake-lock expiry.
        if (owners.addOwner(owner) == OwnerAddResult.REPEAT) return

        val current = wakeLock
        if (current == null) {
            try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tunvio:keepalive").apply {
                    setReferenceCounted(false)
                    // Not reference-counted, so each acquire restarts the 12-hour expiry instead
                    // of stacking holds.
                    acquire(MAX_HOLD_MS)
                }
            } catch (e: Exception) {
                // Best-effort: continue without this specific OS lock
                wakeLock = null
            }
        } else {
            // Extend the expiry to cover the newly added owner
            runCatching { current.acquire(MAX_HOLD_MS) }
        }

        // A lock that failed stays null and is retried when a new owner is added.
        if (wifiLock == null) {
            try {
                // WifiManager is taken from the application context rather than the caller's
                // context.
                val wm = context.applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
                // Low-latency mode replaces the high-performance mode, which is deprecated from Q.
                val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    WifiManager.WIFI_MODE_FULL_LOW_LATENCY else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
                wifiLock = wm.createWifiLock(mode, "tunvio:keepalive").apply {
                    setReferenceCounted(false)   // release() drops in one shot, no leak if refcount drifts
                    acquire()
                }
            } catch (e: Exception) {
                wifiLock = null
            }
        }
    }

    @Synchronized
    fun activeOwners(): List<String> = owners.getOwners()

    @Synchronized
    fun release(owner: String) {
        if (!owners.removeOwner(owner)) return

        try {
            wakeLock?.release()
        } catch (e: Exception) {
        }
        wakeLock = null
        try {
            wifiLock?.release()
        } catch (e: Exception) {
        }
        wifiLock = null
    }
}
