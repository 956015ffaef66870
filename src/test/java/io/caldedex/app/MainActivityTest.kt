/*
 * Robolectric tests of MainActivity's channel wiring. They drive each channel as Dart would,
 * through the helpers in Dart.kt, and check both the replies and the Android state behind them:
 * wake and Wi-Fi locks, SHA-256 digests, APK diagnostics, ANR frames and launch links.
 */
package io.caldedex.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own activity and engine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun everyChannelReachesItsHelper() {
        val d = activity.dart
        // On this plain Robolectric device, the status reply reports no TV home support.
        assertEquals(false, d.call("tv_home", "status").let { (it.value as Map<*, *>)["supported"] })
        // An empty argument map makes the video handler reply with its own error code, "badArgs".
        assertEquals("badArgs", d.call("video", "open", mapOf<String, Any>()).code)
        assertEquals(1L, d.call("updater", "installedVersionCode").value)
        assertEquals(false, d.call("recording", "tryStopEngine").value)
        // smb_storage is served by the plugin added in configureFlutterEngine; here only the
        // presence of an answer is checked.
        assertEquals(true, d.call("smb_storage", "localNetworkAvailable").done)
        // An unknown method is not implemented, while an acquire without an owner fails with the
        // channel's short name as its code.
        assertTrue(d.call("keep_alive", "bogus").notImplemented)
        assertEquals("keep_alive", d.call("keep_alive", "acquire").code)
    }

    @Test
    fun keepAliveHoldsBothLocksUntilTheLastRelease() {
        val d = activity.dart
        d.call("keep_alive", "acquire", mapOf("owner" to "a"))
        d.call("keep_alive", "acquire", mapOf("owner" to "b"))
        // Active owners are listed in the order they were added.
        assertEquals(listOf("a", "b"), d.call("keep_alive", "activeOwners").value)
        val wifi = shadowOf(activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        d.call("keep_alive", "release", mapOf("owner" to "a"))
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        assertEquals(1, wifi.activeLockCount)
        d.call("keep_alive", "release", mapOf("owner" to "b"))
        assertFalse(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        assertEquals(0, wifi.activeLockCount)
    }

    @Test
    fun digestOfTwoUpdatesIsTheSha256OfTheJoinedBytes() {
        val d = activity.dart
        val id = d.call("digest", "newDigest").value
        d.call("digest", "update", mapOf("id" to id, "bytes" to "ab".toByteArray()))
        d.call("digest", "update", mapOf("id" to id, "bytes" to "cd".toByteArray()))
        val expected = MessageDigest.getInstance("SHA-256").digest("abcd".toByteArray())
        assertArrayEquals(expected, d.call("digest", "finish", mapOf("id" to id)).value as ByteArray)
        repeat(4) { d.call("digest", "newDigest") }
        assertEquals("digest", d.call("digest", "newDigest").code)
    }

    @Test
    fun diagnosticsReadTheInstalledApk() {
        // A one-entry APK with only a mips libflutter.so becomes the installed source. The
        // description therefore counts one APK with ABI mips, and a mismatch is reported.
        val apk = File(activity.cacheDir, "base.apk")
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("lib/mips/libflutter.so")) }
        activity.applicationInfo.sourceDir = apk.path
        activity.applicationInfo.nativeLibraryDir = activity.cacheDir.path
        val description = activity.dart.call("diagnostics", "describeInstallation").value as String
        assertTrue(description, description.endsWith("apks=1 apkAbis=[mips]"))
        assertEquals(true, activity.dart.call("diagnostics", "isAbiMismatch").value)
    }

    @Test
    fun anrFramesComeFromTheNewestAnr() {
        // With no recorded exit, the reply is an empty list.
        assertEquals(emptyList<String>(), activity.dart.call("diagnostics", "anrFrames").value)
        val trace = "----- pid 7 -----\nCmd line: io.caldedex.app\n\"main\" prio=5 tid=1 Blocked\n  at a.B.c(B.java:1)\n"
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The ANR record of this package carries the trace, so its one main-thread frame is
        // returned.
        shadowOf(am).addApplicationExitInfo(
            org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("io.caldedex.app").setReason(ApplicationExitInfo.REASON_ANR)
                .setTraceInputStream(trace.byteInputStream()).build(),
        )
        assertEquals(listOf("at a.B.c(B.java:1)"), activity.dart.call("diagnostics", "anrFrames").value)
    }

    @Test
    fun aLaunchLinkIsTakenOnce() {
        // The app is launched with a link; the first takeLink returns it and the second returns
        // null, so the link is taken once.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tunvio://tvhome/item?id=3"))
        val linked = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("tunvio://tvhome/item?id=3", linked.dart.call("tv_home", "takeLink").value)
        assertNull(linked.dart.call("tv_home", "takeLink").value)
    }
}
