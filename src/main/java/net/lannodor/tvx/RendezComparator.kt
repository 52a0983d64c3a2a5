package net.lannodor.tvx

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.json.JSONObject

/**
 * Sorts descending by the "felkerult" string. Both arguments must be non-null, and a missing key
 * compares as empty.
 */
class RendezComparator : Comparator<JSONObject?> {
    override fun compare(a: JSONObject?, b: JSONObject?): Int = compareValues(
        b!!.optString("felkerult"),
        a!!.optString("felkerult"),
    )
}
