/*
 * Keeps per-profile viewing and listening history in the SharedPreferences from Profil.prefs, and
 * derives from it what to resume, what to list and how to label dates. Episode progress, watched
 * flags and view times are keyed by episode id; each series remembers its last episode under
 * "sorozat-<id>", which kovetkezo reads. Radio history is split between the ordered id list
 * "radio-utolso" and one JSON snapshot per station, "radio-j-<id>", and the radio writers change
 * both in one edit. All writes go through apply(), so they are asynchronous.
 */
package net.lannodor.tvx

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object Folyt {
    private fun pr(ctx: Context) = Profil.prefs(ctx)

    /**
     * Each of these three defaults to 0, false or 0 for an episode never stored.
     */
    fun poz(ctx: Context, id: Int): Int = pr(ctx).getInt("poz-$id", 0)
    fun latta(ctx: Context, id: Int): Boolean = pr(ctx).getBoolean("latta-$id", false)
    fun nezve(ctx: Context, id: Int): Long = pr(ctx).getLong("nezve-$id", 0L)

    /** Az utolsó megnézés idejének rögzítése. */
    fun jelol(ctx: Context, id: Int) { pr(ctx).edit().putLong("nezve-$id", System.currentTimeMillis()).apply() }

    /** Sorozat következő epizódja. Ha az utolsó nézett epizód pozíciója > 30 és nincs végignézve, az;
     *  különben az utána következő; ha az sincs, az első megnézetlen, végül az első. null = nincs epizód. */
    fun kovetkezo(ctx: Context, f: JSONObject): JSONObject? {
        val eps = f.optJSONArray("epizodok") ?: return null
        val list = (0 until eps.length()).map { eps.getJSONObject(it) }
        // The series' last played episode id, or 0 if none is stored; then li is -1 unless some
        // episode has id 0.
        val last = pr(ctx).getInt("sorozat-${f.optInt("id")}", 0)
        val li = list.indexOfFirst { it.optInt("id") == last }
        // Example: the last episode has stored position 120 (over 30) and is not marked seen, so
        // it is resumed rather than skipped.
        if (li >= 0 && poz(ctx, last) > 30 && !latta(ctx, last)) return list[li]   // ÚJ = otthagyta
        // Otherwise the episode after it in array order; if the last one was the final episode,
        // fall through.
        if (li >= 0 && li + 1 < list.size) return list[li + 1]                      // következő log.
        // The first unseen episode, else the first episode; an empty array gives null.
        return list.firstOrNull { !latta(ctx, it.optInt("id")) } ?: list.firstOrNull()
    }

    /** S01E01 jelölés. */
    fun sz(e: JSONObject) = "S%02dE%02d".format(e.optInt("evad"), e.optInt("epizod"))

    // ---------------- Rádió: utolsó hallgatott (max 30) ----------------
    fun radioHallgat(ctx: Context, a: JSONObject) {
        val id = a.optString("id"); if (id.isEmpty()) return
        val p = pr(ctx)
        // A missing or corrupt stored list counts as empty.
        val arr = try { JSONArray(p.getString("radio-utolso", "[]")) } catch (_: Exception) { JSONArray() }
        val uj = JSONArray(); uj.put(id)
        // The played id goes first, and earlier ids follow without it, capped at 30. Example: [b,
        // a] with a played gives [a, b].
        for (i in 0 until arr.length()) if (arr.optString(i) != id && uj.length() < 30) uj.put(arr.optString(i))
        val j = JSONObject().put("id", id).put("nev", a.optString("nev")).put("ikon", a.optString("ikon"))
            .put("cimkek", a.optJSONArray("cimkek") ?: JSONArray()).put("orszag", a.optString("orszag"))
        // The list and the station snapshot are saved together, so kedvencRadiok finds data for
        // the newest id.
        p.edit().putString("radio-utolso", uj.toString()).putString("radio-j-$id", j.toString()).apply()
    }

    /**
     * Membership in the recent list is the whole test; a parse failure answers false.
     */
    fun radioKedvenc(ctx: Context, id: String): Boolean = try {
        val arr = JSONArray(pr(ctx).getString("radio-utolso", "[]"))
        (0 until arr.length()).any { arr.optString(it) == id }
    } catch (_: Exception) { false }

    fun radioTorol(ctx: Context, id: String) {
        val p = pr(ctx)
        val arr = try { JSONArray(p.getString("radio-utolso", "[]")) } catch (_: Exception) { JSONArray() }
        val uj = JSONArray(); for (i in 0 until arr.length()) if (arr.optString(i) != id) uj.put(arr.optString(i))
        p.edit().putString("radio-utolso", uj.toString()).remove("radio-j-$id").apply()
    }

    /** A rádió-kedvencek teljes törlése (lista + mentett példányok). */
    fun radioMindTorol(ctx: Context) {
        val p = pr(ctx); val ed = p.edit()
        // Keys are gathered from the current contents first, then removed through one editor.
        p.all.keys.filter { it == "radio-utolso" || it.startsWith("radio-j-") }.forEach(ed::remove)
        ed.apply()
    }

    /** Megnézettség törlése a megadott epizódokra: pozíció + látottság + mikor.
     *  Opcionális `sorozat` = az utolsó-nézett epizód-jelző is törlődik (különben a "kezdés"-t még mindig onnan venné). */
    fun nezettsegTorol(ctx: Context, idk: List<Int>, sorozat: Int = 0) {
        val ed = pr(ctx).edit()
        idk.forEach { ed.remove("poz-$it").remove("latta-$it").remove("nezve-$it") }
        // With a series id, its resume marker and its own view time are also removed.
        if (sorozat > 0) ed.remove("sorozat-$sorozat").remove("nezve-$sorozat")
        ed.apply()
    }

    /** A hallgatott rádiók sorrendben. */
    fun kedvencRadiok(ctx: Context): List<JSONObject> {
        val p = pr(ctx)
        val arr = try { JSONArray(p.getString("radio-utolso", "[]")) } catch (_: Exception) { JSONArray() }
        // Order follows the list; ids without a snapshot, or whose snapshot fails to parse, are
        // dropped.
        return (0 until arr.length()).map { arr.optString(it) }
            .mapNotNull { id -> p.getString("radio-j-$id", null)?.let { try { JSONObject(it) } catch (_: Exception) { null } } }
    }

    // ---------------- TV: utolsó nézett csatornák (30 napig) ----------------
    fun tvNezes(ctx: Context, id: String) {
        val p = pr(ctx); val now = System.currentTimeMillis()
        // A gap over 30 days restarts the count. On the first view the stored time is 0, so db
        // starts at 0 and is saved as 1.
        val db = if (now - p.getLong("tv-ido-$id", 0L) > 30 * 86_400_000L) 0 else p.getInt("tv-db-$id", 0)
        p.edit().putLong("tv-ido-$id", now).putInt("tv-db-$id", db + 1).apply()
    }
    fun nezettCsatornak(ctx: Context, osszes: List<JSONObject>): List<JSONObject> {
        val p = pr(ctx); val now = System.currentTimeMillis()
        // Channels never viewed have time 0 and drop out. The rest sort by count descending, ties
        // by most recent view.
        return osszes.filter { now - p.getLong("tv-ido-${it.optString("id")}", 0L) < 30 * 86_400_000L }
            .sortedWith(compareBy({ -p.getInt("tv-db-${it.optString("id")}", 0) }, { -p.getLong("tv-ido-${it.optString("id")}", 0L) }))
    }

    /** Relatív dátum (ma, tegnap, … hete); régebbi esetén rövid dátum. */
    fun mikor(datum: String?): String? {
        val d = try {
            // Only the first 10 characters are parsed; null or unparseable input gives null.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(datum?.take(10) ?: return null)
        } catch (_: Exception) { return null } ?: return null
        val nap = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY,0); set(Calendar.MINUTE,0); set(Calendar.SECOND,0); set(Calendar.MILLISECOND,0) }
        // Whole days from the given date to today's local midnight. Example: yesterday's date
        // gives 1.
        val k = ((nap.timeInMillis - d.time) / 86_400_000L).toInt()
        // Dates today or later all map to 0, meaning "Ma".
        val k2 = if (d.time >= nap.timeInMillis) 0 else k
        return when {
            k2 <= 0   -> t("Ma")
            k2 == 1   -> t("Tegnap")
            k2 < 7    -> t("Pár napja")
            k2 < 14   -> t("Egy hete")
            k2 < 21   -> t("Két hete")
            k2 < 28   -> t("Három hete")
            k2 < 45   -> t("Egy hónapja")
            else -> {
                // The year is shown only when it differs from the current year.
                val ev = Calendar.getInstance().apply { time = d }.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)
                val minta = if (Nyelv.kod == "hu") if (ev) "yyyy. MMM d." else "MMM d." else if (ev) "d MMM yyyy" else "d MMM"
                SimpleDateFormat(minta, Nyelv.locale).format(d)
            }
        }
    }

    /** Szezon epizódjai jelöléssel: (választólistás jelöléssel, kiindulási index). */
    fun sor(f: JSONObject, kezdId: Int): Pair<JSONArray, Int> {
        val eps = f.optJSONArray("epizodok") ?: JSONArray()
        val publ = JSONArray(); var start = 0
        for (i in 0 until eps.length()) {
            // start is the entry's index in the output list, or 0 if kezdId is absent.
            val e = eps.getJSONObject(i); if (e.optInt("id") == kezdId) start = publ.length()
            // The label reads like "S01E02 · cim".
            publ.put(JSONObject().put("id", e.optInt("id")).put("cim", sz(e) + " · " + e.optString("cim")))
        }
        return publ to start
    }
}
