/*
 * Tests the "smb_storage" channel against a live Samba server. Host, port, share, user and
 * password come from environment variables. SMB_PATH is the share's directory on the local disk,
 * so each test instance first creates its own root folder and a "sub" folder there. `connect`
 * answers a session id, `open` answers a handle on a path under that root, and read, write, flush,
 * stat and close use the handle. Failures come back as result codes such as "auth", "missing",
 * "exists" and "invalid".
 */
package io.caldedex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Runs against the Samba server that .ci/samba starts; its settings come from the environment. */
@RunWith(RobolectricTestRunner::class)
class SmbStorageTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val env = System.getenv()

    /** A folder of this test's own on the share, writable by the Samba user. */
    private val root = "t${System.nanoTime()}".also { name ->
        File(env.getValue("SMB_PATH"), "$name/sub").mkdirs()
        // setWritable(true, false) grants write access to every user, not just the owner, so the
        // Samba user can write into both folders.
        listOf(name, "$name/sub").forEach { File(env.getValue("SMB_PATH"), it).setWritable(true, false) }
    }

    private fun smb(method: String, args: Map<String, Any?>) = activity.dart.call("smb_storage", method, args)

    /**
     * Defaults to the real password; the auth test passes a wrong one.
     */
    private fun connect(password: String = env.getValue("SMB_PASSWORD")) = smb(
        "connect",
        mapOf(
            "host" to env.getValue("SMB_HOST"), "port" to env.getValue("SMB_PORT").toInt(),
            "share" to env.getValue("SMB_SHARE"), "username" to env.getValue("SMB_USER"),
            "password" to password, "root" to root,
        ),
    )

    @Test
    fun writeReadStatListAndClose() {
        val session = connect().value as String
        // probeWritable must complete with no error code.
        assertTrue(smb("probeWritable", mapOf("session" to session)).let { it.done && it.code == null })
        val handle = smb("open", mapOf("session" to session, "path" to "a.bin", "create" to true, "writable" to true)).value
        val first = ByteArray(1000) { it.toByte() }
        val second = ByteArray(500) { 7 }
        assertEquals(1000L, smb("write", mapOf("handle" to handle, "offset" to 0, "bytes" to first)).value)
        // The second write leaves a gap after byte 1000, so the size becomes 4096 + 500 = 4596.
        assertEquals(500L, smb("write", mapOf("handle" to handle, "offset" to 4096L, "bytes" to second)).value)
        smb("flush", mapOf("handle" to handle))
        val stat = smb("stat", mapOf("handle" to handle)).value as Map<*, *>
        assertEquals(4596L, stat["size"])
        // The identity is two decimal numbers joined by a colon.
        assertTrue(stat["identity"].toString().matches(Regex("\\d+:\\d+")))
        assertArrayEquals(first, smb("read", mapOf("handle" to handle, "offset" to 0, "count" to 1000)).value as ByteArray)
        // Asking for 9000 bytes at 4096 returns only the 500 that exist there.
        assertArrayEquals(second, smb("read", mapOf("handle" to handle, "offset" to 4096, "count" to 9000)).value as ByteArray)
        // The entries are keyed by name so the file and the "sub" folder can be looked up
        // directly.
        val listing = (smb("list", mapOf("session" to session)).value as List<*>).associateBy { (it as Map<*, *>)["name"] }
        assertEquals(mapOf("name" to "a.bin", "size" to 4596L, "directory" to false), listing["a.bin"])
        assertEquals(true, (listing["sub"] as Map<*, *>)["directory"])
        assertNull(smb("close", mapOf("handle" to handle)).code)
        assertNull(smb("disconnect", mapOf("session" to session)).code)
        // Once disconnected, the session id answers "invalid".
        assertEquals("invalid", smb("list", mapOf("session" to session)).code)
    }

    @Test
    fun errorsAnswerTheirCodes() {
        assertEquals("auth", connect("wrong").code)
        // The wrong-password attempt above leaves no session; this is the first one that opens.
        val session = connect().value
        val open = { path: String, create: Boolean ->
            smb("open", mapOf("session" to session, "path" to path, "create" to create, "writable" to true))
        }
        assertEquals("missing", open("none.bin", false).code)
        open("once.bin", true)
        assertEquals("exists", open("once.bin", true).code)
        // A path containing ".." is refused as invalid, even though it stays inside the root.
        assertEquals("invalid", open("sub/../once.bin", false).code)
        assertEquals("invalid", smb("read", mapOf("handle" to "unknown", "offset" to 0, "count" to 1)).code)
        // One byte over 256 KiB, sent to an unknown handle, answers invalid.
        assertEquals("invalid", smb("write", mapOf("handle" to "unknown", "offset" to 0, "bytes" to ByteArray(256 * 1024 + 1))).code)
        // With the session from above and three more open, the next connect is refused as invalid.
        repeat(3) { connect() }
        assertEquals("invalid", connect().code)
    }

    @Test
    fun localNetworkIsWifiOrEthernet() {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // An active network with Wi-Fi transport counts as local; with no active network info, it
        // does not.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        assertEquals(true, smb("localNetworkAvailable", emptyMap()).value)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(false, smb("localNetworkAvailable", emptyMap()).value)
    }
}
