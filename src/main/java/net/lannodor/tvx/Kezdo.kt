/*
 * Holds the home-screen payload fetched from the server, keeps it for 15 minutes and notifies
 * registered listeners when a new copy arrives. frissit runs the request on a single background
 * thread and posts the result to the main looper, where adat, ido and folyik are updated and the
 * listeners are called. A listener added with figyel is also called at once if data is already
 * loaded. The remaining functions read the cached payload or the current clock and format the
 * time, the date, name days, descriptions, weather emoji and day titles using Nyelv's language
 * code and locale.
 */
package net.lannodor.tvx

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * A kezdőoldal modell-rétege. Többen is figyelhetik, ezért singleton.
 */
object Kezdo {
    /** A kezdő-payload (a `/api/eszkoz/kezdo` teljes válasza) — vagy null. */
    var adat: JSONObject? = null
        private set
    var en: JSONObject? = null
    /**
     * Time in milliseconds of the last successful load, compared against the 15-minute window in
     * frissit.
     */
    private var ido = 0L
    /**
     * Set before the request is queued and cleared in the posted callback, so any call made while
     * a request is in flight returns immediately.
     */
    private var folyik = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val halo = Executors.newSingleThreadExecutor()
    private val figyelok = mutableSetOf<() -> Unit>()
    val HU = java.util.Locale("hu", "HU")

    fun figyel(f: () -> Unit) {
        figyelok.add(f)
        if (adat != null) f()
    }
    fun elenged(f: () -> Unit) { figyelok.remove(f) }

    /** Háttérből frissít (15 percig cache-elt). */
    fun frissit(ctx: Context, kenyszer: Boolean = false) {
        if (folyik) return
        // For example, after a load at 10:00, a call at 10:10 without kenyszer returns here, while
        // a call at 10:16 fetches again. kenyszer skips this window but not the folyik check.
        if (!kenyszer && adat != null && System.currentTimeMillis() - ido < 15 * 60_000) return
        folyik = true
        val p = ctx.getSharedPreferences("tvx", Context.MODE_PRIVATE)
        val hely = p.getString("hely_nev", null)
        // A mentett hely koordinátái és neve mennek a szerverre, ha van ilyen.
        val helyParam = if (hely != null)
            "?lat=" + p.getFloat("hely_lat", 0f) + "&lon=" + p.getFloat("hely_lon", 0f) +
            "&nev=" + java.net.URLEncoder.encode(hely, "UTF-8") else ""
        halo.execute {
            val r = Api.hiv("/api/eszkoz/kezdo" + helyParam)
            mainHandler.post {
                folyik = false
                if (r.ok && r.json != null) {
                    adat = r.json; ido = System.currentTimeMillis()
                    // Iterating over a copy lets a listener call elenged during notification
                    // without changing the set being walked.
                    figyelok.toList().forEach { it() }
                } else if (adat == null) ido = 0L
            }
        }
    }

    /** Most (a nyelvi locale szerint formázott idő). */
    fun ora(): String = java.text.SimpleDateFormat("HH:mm", Nyelv.locale).format(java.util.Date())

    /** A mai dátum a nyelv szerint (en/ro: „EEEE, d MMMM yyyy", egyébként „yyyy. MMMM d., EEEE"). */
    fun datum(): String {
        val minta = if (Nyelv.kod == "en" || Nyelv.kod == "ro") "EEEE, d MMMM yyyy" else "yyyy. MMMM d., EEEE"
        val s = java.text.SimpleDateFormat(minta, Nyelv.locale).format(java.util.Date())
        // Hungarian output stays lowercase. Other languages get their first letter capitalised,
        // for example the weekday name in "EEEE, d MMMM yyyy".
        return if (Nyelv.kod == "hu") s else s.replaceFirstChar { it.uppercase(Nyelv.locale) }
    }

    /** A mai + a holnapi névnap egysoros szöveg — vagy üres, ha a mai nincs a listában. */
    fun nevnapSzoveg(rovid: Boolean = false): CharSequence {
        val nev = adat?.optJSONObject("nevnap") ?: return ""
        val ma = java.util.Calendar.getInstance()
        // Today shows up to 3 names, or 2 in the short form. Tomorrow always shows up to 2.
        val mai = nevek(nev, iso(ma), if (rovid) 2 else 3)
        ma.add(java.util.Calendar.DATE, 1)
        val holnap = nevek(nev, iso(ma), 2)
        // If today has no names, the text is empty even when tomorrow has some.
        if (mai.isEmpty()) return ""
        // A névnapok sárga kiemeléssel.
        return SpannableStringBuilder().apply {
            if (Nyelv.kod == "hu") {
                append("Ma ")
                sarga(this, mai)
                append(" napja")
            } else {
                append(t("Névnap ma: "))
                sarga(this, mai)
            }
            if (!rovid && holnap.isNotEmpty()) { append(t("  \u00b7  holnap ")); sarga(this, holnap) }
        }
    }

    private fun nevek(nev: JSONObject, datum: String, max: Int): String {
        val arr = nev.optJSONArray(datum) ?: return ""
        val out = mutableListOf<String>()
        // With 5 names and max 3, only the first three are joined with ", ".
        for (i in 0 until minOf(max, arr.length())) out.add(arr.getString(i))
        return out.joinToString(", ")
    }
    private fun sarga(ss: SpannableStringBuilder, s: String) {
        val i = ss.length
        ss.append(s)
        // The span runs from the old length to the new end, so only the text just appended is
        // coloured.
        ss.setSpan(ForegroundColorSpan(Color.parseColor("#F0B429")), i, ss.length, 0)
    }

    /** A leírás a kliens nyelvére fordítva — vagy üres. */
    fun leiras(x: JSONObject?): String {
        if (x == null) return ""
        // optString turns a JSON null into the text "null", so that text counts as empty here.
        val s = x.optString("leiras").takeIf { it.isNotEmpty() && it != "null" } ?: return ""
        return t(s)
    }

    /** WMO kód → emoji. */
    fun ikon(kod: Int, nappal: Boolean = true): String = when (kod) {
        0 -> if (nappal) "\u2600\ufe0f" else "\ud83c\udf19"
        1 -> if (nappal) "\ud83c\udf24\ufe0f" else "\ud83c\udf19"
        2 -> "\u26c5"; 3 -> "\u2601\ufe0f"
        45, 48 -> "\ud83c\udf2b\ufe0f"; 51, 53 -> "\ud83c\udf26\ufe0f"; 55, 56, 57 -> "\ud83c\udf26\ufe0f"
        61, 63 -> "\ud83c\udf27\ufe0f"; 65, 66, 67 -> "\ud83c\udf27\ufe0f"
        71, 73, 75, 77 -> "\ud83c\udf28\ufe0f"; 80, 81, 82 -> "\ud83c\udf26\ufe0f"; 85, 86 -> "\ud83c\udf28\ufe0f"
        95, 96, 99 -> "\u26c8\ufe0f"
        else -> "\ud83c\udf21\ufe0f"
    }

    /** Az egynapos előrejelzés napcíme: az első három sorban a hét napja helyett Ma/Holnap/Holnapután. */
    fun napNev(i: Int, datum: String): Pair<String, String> {
        // An unparseable date leaves the weekday name empty.
        val eredeti = try { java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(datum) } catch (e: Exception) { null }
        val magyar = if (eredeti == null) "" else java.text.SimpleDateFormat("EEEE", Nyelv.locale).format(eredeti)
        val cim = when (i) {
            0 -> t("Ma")
            1 -> t("Holnap")
            // In English the third day shows its capitalised weekday instead of a translated word.
            2 -> if (Nyelv.kod != "en") t("Holnapután") else magyar.replaceFirstChar { it.uppercase() }
            else -> magyar
        }
        return cim to magyar
    }

    /**
     * Locale.US keeps the digits ASCII, so the key matches the dates used in the payload's nevnap
     * object.
     */
    private fun iso(c: java.util.Calendar): String =
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(c.time)
}
