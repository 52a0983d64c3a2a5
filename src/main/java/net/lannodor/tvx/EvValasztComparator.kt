package net.lannodor.tvx

import java.util.Comparator

import kotlin.comparisons.compareValues

// Csökkenő sorrend az év (a bejegyzés kulcsa) szerint
class EvValasztComparator : Comparator<Map.Entry<Int, *>> {
    /**
     * Arguments are swapped so larger keys come first, e.g. key 5 before key 3.
     */
    override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>): Int =
        compareValues(b.key, a.key)
}
