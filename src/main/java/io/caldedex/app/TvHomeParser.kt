/*
 * Turns a loosely typed argument map into typed row writes for the watchNext and preview tables,
 * and converts typed values and queried rows back into plain values. parseOperations reads the
 * deletes, updates and inserts lists through private helpers, and they reject a malformed entry
 * with IllegalArgumentException. toColumnValues maps each raw column value to a ColumnValue. The
 * remaining functions are pure checks on device, SDK level and launch link that take all their
 * inputs as arguments.
 */
package io.caldedex.app

import android.content.Intent
import android.os.Build

/** Parses the deletes, updates and inserts of an argument map, returned in that order. */
fun parseOperations(args: Map<String, Any?>): List<TableWrite> {
    val deletes = getMapList(args, "deletes").map {
        TableWrite.Delete(table = getTableArg(it), rowId = getRowIdArg(it))
    }
    val updates = getMapList(args, "updates").map {
        TableWrite.Update(table = getTableArg(it), rowId = getRowIdArg(it), values = getValuesArg(it))
    }
    val inserts = getMapList(args, "inserts").map {
        TableWrite.Insert(table = getTableArg(it), values = getValuesArg(it))
    }
    return deletes + updates + inserts
}

private fun getMapList(args: Map<String, Any?>, key: String): List<Map<String, Any?>> {
    // An absent or non-list key yields no operations rather than an error, but any list entry that
    // is not a map fails the whole parse.
    val raw = args[key] as? List<*> ?: return emptyList()
    return raw.map { item -> item as? Map<String, Any?> ?: throw IllegalArgumentException("tv_home: $key entry is not a map") }
}

private fun getRowIdArg(map: Map<String, Any?>): Long {
    // Accepts any Number, so a rowId sent as Int or Double is converted, and a Double such as 3.9
    // truncates to 3.
    val v = map["rowId"] as? Number ?: throw IllegalArgumentException("tv_home: missing rowId")
    return v.toLong()
}

private fun getTableArg(map: Map<String, Any?>): String {
    val t = map["table"] as? String ?: throw IllegalArgumentException("tv_home: missing table")
    if (t != "watchNext" && t != "preview") throw IllegalArgumentException("tv_home: unknown table $t")
    return t
}

private fun getValuesArg(map: Map<String, Any?>): List<Pair<String, ColumnValue>> {
    val values = map["values"] as? Map<*, *> ?: throw IllegalArgumentException("tv_home: missing values")
    return toColumnValues(values)
}

fun toColumnValues(values: Map<*, *>): List<Pair<String, ColumnValue>> =
    values.entries.mapNotNull { (k, v) ->
        val name = k as? String ?: throw IllegalArgumentException("tv_home: column name is not a String: $k")
        val cv: ColumnValue = when (v) {
            null -> ColumnValue.Null
            is String -> {
                // Only this column turns its string into UTF-8 bytes; every other column keeps the
                // String as text.
                if (name == "internal_provider_data") {
                    ColumnValue.Blob(v.toByteArray(Charsets.UTF_8))
                } else {
                    ColumnValue.Str(v)
                }
            }
            is Int -> ColumnValue.IntV(v)
            is Long -> ColumnValue.LongV(v)
            is Boolean -> ColumnValue.Bool(v)
            is ByteArray -> ColumnValue.Blob(v)
            else -> throw IllegalArgumentException("tv_home: unsupported value type ${v.javaClass.simpleName} for column $name")
        }
        name to cv
    }

/** Decodes a stored hash blob as UTF-8 text. */
fun decodeHash(bytes: ByteArray?): String? =
    if (bytes != null) String(bytes, Charsets.UTF_8) else null

fun isAmazonDevice(manufacturer: String?, hasAmazonFeature: Boolean): Boolean =
    hasAmazonFeature || manufacturer.equals("Amazon", ignoreCase = true)

fun isTvDevice(hasLeanback: Boolean, hasTelevision: Boolean): Boolean =
    hasLeanback || hasTelevision

/** Returns the link when it is a fresh `tunvio://tvhome...` launch, otherwise null. */
fun tvHomeDeepLink(scheme: String?, link: String?, flags: Int, handled: Boolean): String? {
    if (scheme != "tunvio") return null
    if (link == null) return null
    if (handled) return null
    // A launch reopened from the recents list carries this flag, so the same link is not acted on
    // again.
    if (flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return null
    if (!link.startsWith("tunvio://")) return null
    var host = link.substring(9)
    val end = host.indexOfFirst { it == '/' || it == '?' || it == '#' }
    if (end >= 0) {
        host = host.substring(0, end)
    }
    if (host != "tvhome") return null
    return link
}

/** Columns queried for the given table. */
fun projectionFor(table: String): List<String> {
    // Both tables share these four columns; watchNext adds watch_next_type as a fifth.
    val list = mutableListOf("_id", "internal_provider_id", "browsable", "internal_provider_data")
    if (table == "watchNext") {
        list.add("watch_next_type")
    }
    return list
}

fun toContentValue(value: ColumnValue): Any? = when (value) {
    is ColumnValue.Str -> value.value
    is ColumnValue.IntV -> value.value
    is ColumnValue.LongV -> value.value
    is ColumnValue.Bool -> if (value.value) 1 else 0
    is ColumnValue.Blob -> value.value
    ColumnValue.Null -> null
}

fun rowToMap(
    table: String,
    rowId: Long,
    internalId: String?,
    browsable: Int?,
    hash: ByteArray?,
    watchNextType: Int?,
): Map<String, Any?> = mapOf(
    "table" to table,
    "rowId" to rowId,
    "internalId" to internalId,
    "browsable" to (browsable != null && browsable != 0),
    "hash" to decodeHash(hash),
    "watchNextType" to (if (table != "watchNext") null else watchNextType),
)

/** True on API 26+ on a TV with the TV provider that is not an Amazon device. */
fun canUseTvHome(sdkInt: Int, hasProvider: Boolean, isAmazon: Boolean, isTv: Boolean): Boolean =
    sdkInt >= Build.VERSION_CODES.O && hasProvider && !isAmazon && isTv
