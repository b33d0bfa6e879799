/*
 * Newest first: the swapped arguments reverse the order, and a missing timestamp reads as zero,
 * sorting after positive values.
 */
package studio.cyneza.mail

import org.json.JSONObject

internal class TimestampDescendingComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.optLong("timestamp"), a.optLong("timestamp"))
}
