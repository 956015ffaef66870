/*
 * Plain JUnit tests of the parsing helpers behind the TV-home channel. parseOperations turns a
 * batch map into ordered table writes, toColumnValues converts column values, and tvHomeDeepLink
 * decides whether an incoming link is taken.
 */
package io.caldedex.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class TvHomeParserTest {
    @Test
    fun deletesComeBeforeUpdatesAndInserts() {
        val values = mapOf("internal_provider_data" to "h", "browsable" to true)
        // The map lists inserts first, yet the result puts deletes first, then updates, then
        // inserts.
        val writes = parseOperations(
            mapOf(
                "inserts" to listOf(mapOf("table" to "preview", "values" to values)),
                "updates" to listOf(mapOf("table" to "watchNext", "rowId" to 2.9, "values" to values)),
                "deletes" to listOf(mapOf("table" to "preview", "rowId" to 4)),
            ),
        )
        // The string under internal_provider_data is stored as a Blob of its bytes, and the
        // Boolean as Bool.
        val stored = listOf("internal_provider_data" to ColumnValue.Blob("h".toByteArray()), "browsable" to ColumnValue.Bool(true))
        // The row id 2.9 becomes 2, so fractional ids are truncated.
        assertEquals(
            listOf(TableWrite.Delete("preview", 4), TableWrite.Update("watchNext", 2, stored), TableWrite.Insert("preview", stored)),
            writes,
        )
    }

    @Test
    fun aBadEntryFailsTheWholeParse() {
        // A non-map entry, a table outside preview and watchNext, and a Double column value each
        // throw, and none produces a partial result.
        assertThrows(IllegalArgumentException::class.java) { parseOperations(mapOf("deletes" to listOf("preview"))) }
        assertThrows(IllegalArgumentException::class.java) { parseOperations(mapOf("deletes" to listOf(mapOf("table" to "guide", "rowId" to 1)))) }
        assertThrows(IllegalArgumentException::class.java) { toColumnValues(mapOf("title" to 1.5)) }
    }

    @Test
    fun onlyAFreshTvHomeLinkIsTaken() {
        // Only the "tunvio" scheme with the exact host "tvhome" is taken. A longer host, another
        // scheme, a true last argument or the launched-from-history flag each give null.
        assertEquals("tunvio://tvhome/x?y", tvHomeDeepLink("tunvio", "tunvio://tvhome/x?y", 0, false))
        assertNull(tvHomeDeepLink("tunvio", "tunvio://tvhomes", 0, false))
        assertNull(tvHomeDeepLink("https", "https://tvhome", 0, false))
        assertNull(tvHomeDeepLink("tunvio", "tunvio://tvhome", 0, true))
        assertNull(tvHomeDeepLink("tunvio", "tunvio://tvhome", Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, false))
    }
}
