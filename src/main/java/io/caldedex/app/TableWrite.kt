package io.caldedex.app

/** A single row mutation for the TV home tables. */
sealed class TableWrite {
    /** Remove a row by its `_id`. */
    data class Delete(val table: String, val rowId: Long) : TableWrite()
    /** Replace the values of an existing row by `_id`. */
    data class Update(
        val table: String,
        val rowId: Long,
        val values: List<Pair<String, ColumnValue>>,
    ) : TableWrite()
    /** Insert a new row with the given column values. */
    data class Insert(
        val table: String,
        val values: List<Pair<String, ColumnValue>>,
    ) : TableWrite()
}
