/*
 * Keeps a list of local profiles as a JSON array under "csalad" in the shared "tvx" preferences,
 * and gives each profile its own preferences file named after its id. The list is reread on every
 * call, so aktId, prefs and the editing methods always work on what is stored. The active id is
 * stored separately and falls back to the first profile when it no longer exists. Adding the first
 * profile moves the matching viewing keys out of the shared file into the new profile's file;
 * prefs returns the shared file only while no profile exists.
 */
package net.lannodor.tvx

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helyi profilok a készüléken. Minden profilhoz saját nézettségi adat tartozik,
 * hogy két különböző ízlésű ember ne keverje egymás adatait.
 *
 * Az első profil átveszi a meglévő (profil nélküli) adatokat — senkinek nem vész el semmi.
 */
object Profil {
    /**
     * One profile: a numeric id that also names its preferences file, and a display name.
     */
    class Tag(val id: Int, val nev: String)

    // A nézettségi adatok kulcs-előtagjai, amelyeket az első profil átvesz (a többit érintetlenül hagyjuk).
    private val KULCSOK = listOf("poz-", "latta-", "nezve-", "sorozat-", "tv-ido-", "tv-db-", "radio-utolso", "radio-j-", "utolso")

    private fun alap(ctx: Context) =
        ctx.getSharedPreferences("tvx", Context.MODE_PRIVATE)

    fun tagok(ctx: Context): List<Tag> {
        return try {
            // A missing or unparseable list yields an empty list, which every caller treats as the
            // profile-less mode.
            val a = JSONArray(alap(ctx).getString("csalad", "[]") ?: "[]")
            (0 until a.length()).map { a.getJSONObject(it) }
                .map { Tag(it.optInt("id"), it.optString("nev")) }
        } catch (_: Exception) { emptyList() }
    }

    private fun ment(ctx: Context, v: List<Tag>) {
        val a = JSONArray()
        v.forEach { a.put(JSONObject().put("id", it.id).put("nev", it.nev)) }
        alap(ctx).edit().putString("csalad", a.toString()).apply()
    }

    /** Az aktuális tag azonosítója. 0 = a régi (közös) mód — ha még nincs profil. */
    fun aktId(ctx: Context): Int {
        val t = tagok(ctx)
        if (t.isEmpty()) return 0
        val id = alap(ctx).getInt("profil_akt", 0)
        // A stored id that was deleted or never set falls back to the first profile, so the result
        // is never 0 while any profile exists.
        return if (t.any { it.id == id }) id else t.first().id
    }

    fun akt(ctx: Context): Tag? = tagok(ctx).firstOrNull { it.id == aktId(ctx) }

    /** Aktív tag váltása. */
    fun valaszt(ctx: Context, id: Int) {
        alap(ctx).edit().putInt("profil_akt", id).apply()
        valasztva = true
    }

    /** Igaz, ha ebben a futásban már választottak profilt. */
    var valasztva = false

    /** Az aktív profil saját SharedPreferences-e; profil nélkül az alap. */
    fun prefs(ctx: Context): SharedPreferences {
        val id = aktId(ctx)
        // Id 0 comes back only when the list is empty, so after deleting the last profile all
        // reads and writes go back to the shared file.
        return if (id == 0) alap(ctx)
        else ctx.getSharedPreferences("tvx-p-$id", Context.MODE_PRIVATE)
    }

    /** Új tag; ha ez az első, átveszi a meglévő adatokat és ő lesz az aktív. */
    fun hozzaad(ctx: Context, nev: String): Tag? {
        // The name is trimmed and cut to 30 characters; a blank name adds nothing and returns
        // null.
        val n = nev.trim().take(30); if (n.isEmpty()) return null
        val t = tagok(ctx)
        // Ids are one more than the current maximum, so a deleted id is reused only if it was the
        // highest: ids 1 and 3 give 4.
        val id = (t.maxOfOrNull { it.id } ?: 0) + 1
        val uj = Tag(id, n)
        // Az első profil átveszi a meglévő adatokat — senkinek ne tűnjön el, amit látott.
        if (t.isEmpty()) {
            val regi = alap(ctx)
            val ed = ctx.getSharedPreferences("tvx-p-${uj.id}", Context.MODE_PRIVATE).edit()
            val regiEd = regi.edit()
            // Only keys starting with one of the listed prefixes are touched; everything else
            // stays in the shared file.
            regi.all.forEach { (k, v) ->
                if (KULCSOK.any { k.startsWith(it) }) {
                    when (v) {
                        is Int -> ed.putInt(k, v); is Long -> ed.putLong(k, v)
                        is Boolean -> ed.putBoolean(k, v); is String -> ed.putString(k, v)
                        is Float -> ed.putFloat(k, v); else -> {}
                    }
                    regiEd.remove(k)
                }
            }
            ed.apply(); regiEd.apply()
            // The first profile becomes the active one without setting valasztva.
            alap(ctx).edit().putInt("profil_akt", uj.id).apply()
        }
        ment(ctx, t + uj)
        return uj
    }

    fun atnevez(ctx: Context, id: Int, nev: String) {
        val n = nev.trim().take(30); if (n.isEmpty()) return
        // An unknown id leaves the list unchanged; a blank name is ignored.
        ment(ctx, tagok(ctx).map { if (it.id == id) Tag(id, n) else it })
    }

    fun torol(ctx: Context, id: Int) {
        // A profil saját prefs-jét is töröljük — ne maradjon árva adat.
        ctx.getSharedPreferences("tvx-p-$id", Context.MODE_PRIVATE).edit().clear().apply()
        // The active id is not reset here; aktId falls back to the first remaining profile on its
        // next call.
        ment(ctx, tagok(ctx).filterNot { it.id == id })
    }

    /** Csak az aktív tag nézettségi adatait törli, a többiét nem bántjuk. */
    fun nezettsegTorol(ctx: Context) {
        val p = prefs(ctx); val ed = p.edit()
        // Only these four prefixes are removed from the active profile's file, so keys such as
        // tv-ido-, tv-db- and the radio keys stay.
        p.all.keys.forEach { k ->
            if (listOf("poz-", "latta-", "nezve-", "sorozat-").any(k::startsWith)) ed.remove(k)
        }
        ed.apply()
    }
}
