package net.lannodor.tvx

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.json.JSONObject

/**
 * Sorts descending by the length of the "filmek" array. An object without that array counts as
 * zero.
 */
class SzemelyKeresComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(
            b.optJSONArray("filmek")?.length() ?: 0,
            a.optJSONArray("filmek")?.length() ?: 0,
        )
}
