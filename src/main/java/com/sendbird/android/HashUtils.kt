/*
 * Combines any number of values into one hash by multiply-and-add with 17 and 31, hashing
 * primitives by their value or bit pattern.
 */
package com.sendbird.android

@Suppress("detekt.MagicNumber")
object HashUtils {
    @JvmStatic
    internal fun hash(vararg values: Any?): Int {
        var result = 17
        values.forEach { value: Any? ->
            val hash = when (value) {
                null -> 0
                else -> hashObject(value)
            }
            // Order matters: hash(1, 2) is 31*(31*17+1)+2 = 16370, while hash(2, 1) gives 16400.
            result = 31 * result + hash
        }
        return result
    }

    private fun hashObject(o: Any) = when (o) {
        is Boolean -> if (o) 1231 else 1237
        is Byte, is Short, is Int -> (o as Number).toInt()
        is Char -> o.code
        is Long -> hashLong(o)
        is Float -> java.lang.Float.floatToRawIntBits(o)
        is Double -> hashDouble(o)
        else -> o.hashCode()
    }

    private fun hashDouble(d: Double): Int {
        val bits = java.lang.Double.doubleToRawLongBits(d)
        return hashLong(bits)
    }

    /**
     * Folds the high 32 bits into the low ones before truncating, so both halves affect the
     * result.
     */
    private fun hashLong(l: Long): Int = (l xor (l ushr 32)).toInt()
}
