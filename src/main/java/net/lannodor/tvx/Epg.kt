/*
 * Keeps each channel's programme list in memory and answers "now", "next" and progress queries
 * from it. frissit fetches on a background thread and swaps the map in on the main thread. The
 * query methods only read adat, so they return null until a fetch has succeeded.
 */
package net.lannodor.tvx

import android.os.Handler
import android.os.Looper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors

// Műsorújság (EPG): egy hívás az egész csatornalistára (/api/epg/most),
// az eredmény 2 percig tárolva.
object Epg {
    /**
     * kezd and veg are Unix seconds, the same unit as most(), and veg is exclusive.
     */
    class Musor(val kezd: Long, val veg: Long, val cim: String)

    /**
     * Always replaced whole and never mutated, so a reader sees either the old map or the new one.
     */
    @Volatile private var adat = mapOf<String, List<Musor>>()
    private var ido = 0L
    private var folyik = false
    private val handler = Handler(Looper.getMainLooper())
    private val halo = Executors.newSingleThreadExecutor()

    private fun most(): Long = System.currentTimeMillis() / 1000

    // frissít (max 2 percenként hívásra), kész()-ben vissza a fő szálon
    fun frissit(kesz: (() -> Unit)? = null) {
        // A call made while a fetch is running returns without ever invoking its kesz.
        if (folyik) return  // egyszerre egy roham
        // Within two minutes of the last successful fetch, kesz runs at once on the calling
        // thread.
        if (System.currentTimeMillis() - ido < 120_000) { kesz?.invoke(); return }
        folyik = true
        halo.execute {
            val r = Api.hiv("/api/epg/most")
            val uj = HashMap<String, List<Musor>>()
            val json = r.json
            json?.keys()?.forEach { csatorna ->
                val tomb = json.optJSONArray(csatorna) ?: return@forEach
                val lista = ArrayList<Musor>()
                for (i in 0 until tomb.length()) {
                    val elem = tomb.optJSONArray(i)
                    // Each item is an array of start, end and title; an item that is not an array
                    // is skipped.
                    Musor(elem?.optLong(0) ?: continue, elem.optLong(1), elem.optString(2))
                        .let { lista.add(it) }
                }
                uj[csatorna] = lista
            }
            handler.post {
                folyik = false
                // On failure ido stays unchanged, so the next call fetches again.
                if (r.ok) { adat = uj; ido = System.currentTimeMillis() }  // hiba-fordulóra régi marad
                kesz?.invoke()
            }
        }
    }

    fun mostani(id: String): Musor? {
        val most = most()
        return adat[id]?.firstOrNull { most >= it.kezd && most < it.veg }
    }

    fun kovetkezo(id: String): Musor? {
        val most = most()
        // This is the first match in list order; the list is not sorted here.
        return adat[id]?.firstOrNull { it.kezd > most }
    }

    fun ora(t: Long): String = SimpleDateFormat("HH:mm", Nyelv.locale).format(Date(t * 1000))

    fun arany(m: Musor): Float {
        // Example: kezd 1000, veg 4600, now 1900 gives 900/3600 = 0.25. The minimum of 1 prevents
        // division by zero.
        val hossz = (m.veg - m.kezd).coerceAtLeast(1)
        return ((most() - m.kezd).toFloat() / hossz).coerceIn(0f, 1f)
    }

    fun sor(m: Musor): String = "${m.cim} · ${ora(m.kezd)}–${ora(m.veg)}"

    // két soros szöveg: a mostani és a következő műsor
    fun ketSor(id: String): String? {
        val m = mostani(id)
        val k = kovetkezo(id)
        // With only one of the two known, the result is a single line.
        if (m == null && k == null) return null
        return listOfNotNull(
            m?.let { String.format(t("Most: %s"), sor(it)) },
            k?.let { String.format(t("Utána: %s"), "${ora(it.kezd)} ${it.cim}") },
        ).joinToString("\n")
    }
}
