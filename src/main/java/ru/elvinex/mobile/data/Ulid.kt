/*
 * Generates 26-character ids from a 48-bit millisecond timestamp and 80 random bits written in a
 * 32-symbol alphabet, and checks whether a string has that shape.
 */
package ru.elvinex.mobile.data

import java.security.SecureRandom
import java.util.Locale

object Ulid {
    private const val ENCODING = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private val random = SecureRandom()

    fun generate(nowMs: Long = System.currentTimeMillis()): String {
        val value = ByteArray(16)
        // 48-bit big-endian timestamp followed by 80 random bits
        var time = nowMs.coerceAtLeast(0L)
        for (index in 5 downTo 0) {
            value[index] = (time and 0xFF).toByte()
            time = time ushr 8
        }
        val randomPart = ByteArray(10)
        random.nextBytes(randomPart)
        System.arraycopy(randomPart, 0, value, 6, 10)
        return encodeBase32(value)
    }

    fun isValid(id: String): Boolean {
        // Only the length and alphabet are checked after trimming and uppercasing, so lowercase
        // input passes.
        val upper = id.trim().uppercase(Locale.ROOT)
        if (upper.length != 26) return false
        return upper.all { ENCODING.contains(it) }
    }

    /**
     * Emits 5 bits at a time from the front. The 128 bits give 25 full symbols plus 3 leftover
     * bits, padded with two zero bits into a 26th symbol.
     */
    private fun encodeBase32(data: ByteArray): String {
        var buffer = 0
        var bitsLeft = 0
        val out = StringBuilder(26)
        data.forEach { byte ->
            buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
            bitsLeft += 8
            while (bitsLeft >= 5) {
                val index = (buffer ushr (bitsLeft - 5)) and 0x1F
                out.append(ENCODING[index])
                bitsLeft -= 5
            }
        }
        if (bitsLeft > 0) {
            val index = (buffer shl (5 - bitsLeft)) and 0x1F
            out.append(ENCODING[index])
        }
        return out.toString().take(26)
    }
}
