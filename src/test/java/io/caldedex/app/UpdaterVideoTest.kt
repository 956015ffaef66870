/*
 * Tests the "updater" and "video" channels. StagingSession shadows PackageInstaller.Session so the
 * bytes written to a session are kept and the last session is remembered. That lets the test check
 * the staged APK and send a pending-user-action status through the session's status receiver. The
 * video test checks that open starts a chooser wrapping a view intent with the title, headers and
 * position as extras.
 */
package io.caldedex.app

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class UpdaterVideoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Robolectric's install session drops what is written; this one keeps it, as the platform's stages it. */
    @Implements(PackageInstaller.Session::class)
    class StagingSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
            // Remembering the session lets the test read its status receiver afterwards.
            last = this
            return staged
        }

        companion object {
            /**
             * Shared by every session in the process and never cleared, so all writes to it pile
             * up.
             */
            val staged = ByteArrayOutputStream()
            var last: StagingSession? = null
        }
    }

    private fun updater(method: String, path: String) = activity.dart.call("updater", method, mapOf("path" to path))

    @Test
    @Config(shadows = [StagingSession::class])
    fun installStagesTheApkAndTheStatusAsksForConfirmation() {
        val apk = File(app.cacheDir, "update.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val reply = updater("install", apk.path)
        // A successful install answers a null value.
        assertTrue(reply.done && reply.value == null)
        assertArrayEquals(apk.readBytes(), StagingSession.staged.toByteArray())
        // A missing file answers "noFile" as a value, not as an error code.
        assertEquals("noFile", updater("install", File(app.cacheDir, "none.apk").path).value)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Reads the status receiver that the shadow session kept for the app's install.
        val status = ReflectionHelpers.getField<IntentSender>(StagingSession.last, "statusReceiver")
        status.sendIntent(
            app, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm),
            null, null,
        )
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The confirmation is started from the application context rather than an activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    // Robolectric reads no certificates from an APK file (getPackageArchiveInfo gives null for it),
    // so only the unreadable paths of verifyApk run here.
    @Test
    fun verifyApkCallsAnythingButAnApkUnreadable() {
        val text = File(app.cacheDir, "notes.apk").apply { writeText("not a zip") }
        assertEquals("unreadable", updater("verifyApk", text.path).value)
        assertEquals("unreadable", updater("verifyApk", File(app.cacheDir, "none.apk").path).value)
    }

    private fun open(args: Map<String, Any?>) = activity.dart.call("video", "open", args)

    @Test
    fun videoOpensAChooserOverAVideoView() {
        // Before a player is installed, open answers the value "noApp". A call with no url answers
        // the error "badArgs".
        assertEquals("noApp", open(mapOf("url" to "http://h/v.m3u8")).value)
        assertEquals("badArgs", open(mapOf("title" to "t")).code)
        AndroidHost.installVideoPlayer(app)
        val headers = listOf("Referer", "http://h/")
        // A positionMs of 5_000_000_000 is beyond Int range, and the "position" extra is clamped
        // to Int.MAX_VALUE.
        assertEquals("launched", open(mapOf("url" to "http://h/v.m3u8", "title" to "Film", "headers" to headers, "positionMs" to 5_000_000_000L)).value)
        @Suppress("DEPRECATION")
        val view = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("http://h/v.m3u8"), view.data)
        assertEquals("Film", view.getStringExtra("title"))
        // Headers travel as a flat array of names and values.
        assertEquals(headers, view.getStringArrayExtra("headers")!!.toList())
        assertEquals(Int.MAX_VALUE, view.getIntExtra("position", 0))
        // An odd-length header list is dropped whole, and a missing title leaves no title extra.
        open(mapOf("url" to "http://h/v.m3u8", "headers" to listOf("Referer")))
        @Suppress("DEPRECATION")
        val odd = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertFalse(odd.hasExtra("headers"))
        assertNull(odd.getStringExtra("title"))
    }
}
