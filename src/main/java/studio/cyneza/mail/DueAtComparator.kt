/*
 * Orders by ascending dueAt; a missing dueAt reads as zero, sorting before positive values.
 */
package studio.cyneza.mail

import org.json.JSONObject

internal class DueAtComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(
        a.optLong("dueAt"),
        b.optLong("dueAt")
    )
}
