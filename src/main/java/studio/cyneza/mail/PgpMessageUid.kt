/*
 * Accepts any Number that is a whole value from 1 to 0xffffffff as a message id and returns it as
 * a Long; anything else throws.
 */
package studio.cyneza.mail

import kotlin.math.floor

object PgpMessageUid {
    fun requireValid(value: Any?): Long {
        val number = value as? Number ?: throw IllegalArgumentException("That message could not be identified.")
        val raw = number.toDouble()
        // Rejects NaN, infinity, zero and fractions such as 2.5; 4294967295 still passes.
        if (!raw.isFinite() || raw < 1 || raw > 0xffff_ffff || raw != floor(raw)) {
            throw IllegalArgumentException("That message could not be identified.")
        }
        return raw.toLong()
    }
}
