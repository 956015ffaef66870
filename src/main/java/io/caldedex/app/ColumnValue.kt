/*
 * Models each column value as one of a closed set of variants, so callers can switch exhaustively
 * over string, integer, long, boolean, byte array or null.
 */
package io.caldedex.app

/** A typed column value. */
sealed class ColumnValue {
    data class Str(val value: String) : ColumnValue()
    data class IntV(val value: Int) : ColumnValue()
    data class LongV(val value: Long) : ColumnValue()
    data class Bool(val value: Boolean) : ColumnValue()
    /**
     * Compares and hashes by array contents, because two arrays with equal bytes are still unequal
     * by reference.
     */
    class Blob(val value: ByteArray) : ColumnValue() {
        override fun equals(other: Any?): Boolean =
            other is Blob && other.value.contentEquals(value)
        override fun hashCode(): Int = value.contentHashCode()
        override fun toString(): String = "Blob(${String(value, Charsets.UTF_8)})"
    }
    object Null : ColumnValue() {
        override fun toString(): String = "Null"
    }
}
