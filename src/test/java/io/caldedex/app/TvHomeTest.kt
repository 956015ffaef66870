/*
 * Drives MainActivity's "tv_home" channel. AndroidHost.installTvProvider adds a TV provider before
 * the activity is built; without it, each write answers "unsupported". Tests cover creating and
 * reusing a channel with its logo, applying batches of inserts, updates and deletes, the rows that
 * query reports, batch errors, and refusing a link launched from history.
 */
package io.caldedex.app

import android.content.Intent
import android.media.tv.TvContract
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvHomeTest {
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tvHost(): MainActivity {
        AndroidHost.installTvProvider(RuntimeEnvironment.getApplication())
        return launch()
    }

    private fun MainActivity.tv(method: String, args: Any? = null) = dart.call("tv_home", method, args)

    @Test
    fun channelRowsAndQueryGoThroughTheProvider() {
        val activity = tvHost()
        assertEquals(true, (activity.tv("status").value as Map<*, *>)["supported"])
        val id = activity.tv("ensureChannel", mapOf("displayName" to "Tunvio")).value as Long
        // A second ensureChannel returns the same id instead of adding a channel.
        assertEquals(id, activity.tv("ensureChannel", mapOf("requestBrowsable" to true)).value)
        // Reads the logo through the content resolver at the channel's logo URI; only its first
        // two bytes are compared.
        val logo = activity.contentResolver.openInputStream(TvContract.buildChannelLogoUri(id))!!.use { it.readBytes() }
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), logo.copyOf(2))

        // Inserts answer their new row ids in order, so inserted[0] is the preview row and
        // inserted[1] the watchNext row.
        val inserted = activity.tv(
            "apply",
            mapOf(
                "inserts" to listOf(
                    mapOf("table" to "preview", "values" to mapOf("channel_id" to id, "internal_provider_id" to "p", "internal_provider_data" to "h1")),
                    mapOf("table" to "watchNext", "values" to mapOf("internal_provider_id" to "w", "watch_next_type" to 0, "browsable" to true)),
                ),
            ),
        ).value as List<*>
        assertEquals(2, inserted.size)
        activity.tv(
            "apply",
            mapOf(
                "updates" to listOf(mapOf("table" to "watchNext", "rowId" to inserted[1], "values" to mapOf("internal_provider_data" to "h2"))),
                "deletes" to listOf(mapOf("table" to "preview", "rowId" to inserted[0])),
            ),
        )
        // After the delete, only the watchNext row remains. Its "hash" shows the updated
        // internal_provider_data "h2", and its "internalId" shows internal_provider_id.
        assertEquals(
            listOf(mapOf("table" to "watchNext", "rowId" to inserted[1], "internalId" to "w", "browsable" to true, "hash" to "h2", "watchNextType" to 0)),
            activity.tv("query").value,
        )
    }

    @Test
    fun badBatchesAnswerATvHomeError() {
        val activity = tvHost()
        // Both an unknown table and a non-map entry answer error code "tv_home".
        assertEquals("tv_home", activity.tv("apply", mapOf("inserts" to listOf(mapOf("table" to "guide", "values" to emptyMap<String, Any>())))).code)
        assertEquals("tv_home", activity.tv("apply", mapOf("deletes" to listOf("preview"))).code)
    }

    @Test
    fun withoutTheProviderEveryWriteIsUnsupported() {
        val activity = launch()
        for (method in listOf("ensureChannel", "apply", "query")) assertEquals("unsupported", activity.tv(method, emptyMap<String, Any>()).code)
    }

    @Test
    fun aLinkFromHistoryIsNotTaken() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tunvio://tvhome/x")).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        // takeLink answers null for an intent flagged as launched from history.
        assertNull(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().tv("takeLink").value)
    }
}
