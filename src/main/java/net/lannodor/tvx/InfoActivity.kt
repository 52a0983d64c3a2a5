/*
 * Builds a scrollable screen from the device-info API response, showing subscription status,
 * packages, monthly fee, device line and a list of messages. A single-thread executor makes the
 * network calls, and a main-looper handler posts each result back, where the list below its title
 * is torn down and rebuilt. The data is reloaded on every resume. Focus is restored through each
 * row's Int tag. Unread plain messages are acknowledged in the background after drawing, and
 * answering a question posts the reply, fires the badge callback and reloads.
 */
package net.lannodor.tvx

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Info-képernyő: az /api/eszkoz/info adatai (előfizetés, csomagok, havidíj)
 * és az üzenetek. Megjelenítéskor nyugtázza az olvasatlan üzeneteket;
 * kérdésre itt lehet válaszolni.
 */
class InfoActivity : AlapActivity() {

    override val keret = "info"

    private val handler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so the load, acknowledge and answer tasks run strictly in the order they
     * were submitted.
     */
    private val halo = Executors.newSingleThreadExecutor()
    /**
     * Child 0 is always the title TextView, and every rebuild relies on this by removing only from
     * index 1 onward.
     */
    private lateinit var lista: LinearLayout

    /**
     * Converts dp to pixels and truncates the result; at a density of 2.0, dp(14) gives 28 px.
     */
    private fun dp(v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val gy = FrameLayout(this)
        lista = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(Felulet.oldal(this@InfoActivity, 110)), dp(28), dp(Felulet.oldal(this@InfoActivity, 110)), dp(48))
        }
        val gorg = ScrollView(this).apply { addView(lista); isFillViewport = true }
        gy.addView(gorg, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Külön réteg a ScrollView fölött
        val popup = FrameLayout(this)
        gy.addView(popup, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(gy)
        alapBeallit(popup)

        val cimTv = cim("ℹ️  " + t("Info"))
        // On phones the title is hidden but still added, so it keeps its place as child 0 for the
        // removeViews(1, …) calls.
        if (Felulet.telefon(this)) cimTv.visibility = View.GONE
        lista.addView(cimTv)
        // This placeholder is dropped as soon as either the error text or rajzol replaces
        // everything after the title.
        lista.addView(szoveg(t("Betöltés…"), 18f, "#FFB4BEC9"))
    }

    /**
     * Reloading on each resume refreshes the data after the user returns from another screen or
     * dialog.
     */
    override fun onResume() { super.onResume(); betolt() }

    override fun onDestroy() { super.onDestroy(); halo.shutdown() }

    private fun cim(t: String) = TextView(this).apply {
        text = t; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, 0, 0, dp(14))
    }

    private fun alcim(t: String) = TextView(this).apply {
        text = t; setTextColor(Color.parseColor("#FFB4BEC9"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        setPadding(0, dp(22), 0, dp(8))
    }

    private fun szoveg(t: CharSequence?, meret: Float = 18f, szin: String = "#FFFFFFFF") =
        TextView(this).apply {
            text = t; setTextColor(Color.parseColor(szin))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, meret)
            setLineSpacing(0f, 1.15f)
        }

    private fun doboz() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(Color.argb(110, 0, 0, 0)); cornerRadius = dp(12).toFloat()
        }
        setPadding(dp(24), dp(18), dp(24), dp(18))
    }

    /**
     * Keeps the first 10 characters, swaps '-' for '.' and appends a dot, so "YYYY-MM-DD…" becomes
     * "YYYY.MM.DD.". A missing key reaches here as "" from optString and yields just ".".
     */
    private fun datum(s: String?): String =
        if (s == null) "" else s.take(10).replace('-', '.') + "."

    private fun betolt() {
        halo.execute {
            val v = Api.hiv("/api/eszkoz/info")
            handler.post {
                // The result can arrive after the screen has started closing, or once it is destroyed
                // and its worker stopped.
                if (isFinishing || isDestroyed) return@post
                val j = v.json
                if (!v.ok || j == null) {
                    // On a failed call or a missing body, everything except the title is replaced
                    // by the error text.
                    lista.removeViews(1, lista.childCount - 1)
                    lista.addView(szoveg(v.hiba)); return@post
                }
                rajzol(j)
            }
        }
    }

    private fun rajzol(j: JSONObject) {
        // Ráállt sor azonosítása (nyíl/kurzor-pozíció) a teljes újraépítés előtt
        val elozoTag = currentFocus?.tag as? Int
        lista.removeViews(1, lista.childCount - 1)

        val st = doboz()
        // org.json's optString returns the text "null" for a JSON null, so both that and "" fall
        // back to a dash.
        st.addView(szoveg(j.optString("tulaj").takeIf { it.isNotEmpty() && it != "null" } ?: "–", 26f)
            .apply { setTypeface(typeface, Typeface.BOLD) })
        // The first matching branch wins, so admin overrides any allas value. For example, allas
        // "ervenyes" with napok 3 appends " (még 3 nap)". A missing napok defaults to -1 and adds
        // no tail, and an inactive device with an unknown allas shows the server's uzenet.
        val allapotSzoveg = when {
            j.optBoolean("admin") -> t("Adminisztrátor – díjmentes hozzáférés")
            j.optString("allas") == "ervenyes" -> {
                val napok = j.optInt("napok", -1)
                val tail = when {
                    napok < 0 -> ""
                    napok == 0 -> t(" (ma lejár)")
                    else -> t(" (még %d nap)").format(napok)
                }
                t("Aktív, érvényes: %s-ig").format(datum(j.optString("ervenyes_ig"))) + tail
            }
            j.optString("allas") == "haladek" ->
                t("Lejárt %s-én – haladék %s-ig")
                    .format(datum(j.optString("ervenyes_ig")), datum(j.optString("haladek_ig")))
            j.optString("allas") == "lejart" -> t("Lejárt – kérjük, újítsa meg az előfizetését")
            j.optBoolean("aktiv").not() -> j.optString("uzenet")
            else -> t("Aktív")
        }
        // Amber is used only for the grace and expired states; every other text, including the
        // inactive uzenet, is shown in green.
        val allapotSzin = if (j.optString("allas") in setOf("haladek", "lejart")) "#FFF0B429" else "#FF8EE4AF"
        st.addView(szoveg(allapotSzoveg, 20f, allapotSzin).apply { setPadding(0, dp(6), 0, 0) })

        val csomagok = j.optJSONArray("csomagok")
        if (csomagok != null && csomagok.length() > 0) {
            val ossz = (0 until csomagok.length()).joinToString(", ") { csomagok.getString(it) }
            st.addView(szoveg(t("Csomag: ") + ossz, 17f, "#FFDDE3EA").apply { setPadding(0, dp(6), 0, 0) })
        }
        val havi = j.optJSONObject("havidij")
        if (havi != null) {
            // Each value comes before its key, with a trailing ".0" removed, so {"HUF": 3000.0}
            // becomes "3000 HUF". Several keys are joined with " + " in the JSONObject's key
            // order.
            val resz = havi.keys().asSequence().map { "%s %s".format(havi.get(it).toString().removeSuffix(".0"), it) }
            val sor = resz.joinToString(" + ")
            if (sor.isNotEmpty()) st.addView(szoveg(t("Havidíj: %s").format(sor), 17f, "#FFDDE3EA"))
        }
        // When the server sends no device name, the local Api.modell is shown instead, followed by
        // the app version.
        st.addView(szoveg(t("Ez az eszköz: %s").format(j.optString("eszkoz").takeIf { it.isNotEmpty() && it != "null" } ?: Api.modell) + " · TVX ${BuildConfig.VERSION_NAME}", 15f, "#FF94A3B8")
            .apply { setPadding(0, dp(10), 0, 0) })
        // Az eszköz-doboz a fókuszfogadó a lista tetején
        st.isFocusable = true; st.tag = -1
        lista.addView(st)

        val uzenetek = j.optJSONArray("uzenetek")
        lista.addView(alcim(if (uzenetek == null || uzenetek.length() == 0)
            t("Üzenetek: nincs üzenet") else t("Üzenetek (%d)").format(uzenetek.length())))
        val olvasatlanIds = mutableListOf<Int>()
        for (i in 0 until (uzenetek?.length() ?: 0)) {
            val u = uzenetek!!.getJSONObject(i)
            val id = u.optInt("id")
            // A message counts as read only when olvasva holds a real value, not "" and not the
            // text "null".
            val olvasva = u.optString("olvasva").let { it.isNotEmpty() && it != "null" }
            val valaszolatlanKerdes = u.optBoolean("kerdes") &&
                u.optString("valasz").let { it.isEmpty() || it == "null" }
            // An answered question is never new. An unanswered one stays new until it is answered,
            // so it is not acknowledged here.
            val ujE = !olvasva && (!u.optBoolean("kerdes") || valaszolatlanKerdes)
            if (ujE && !u.optBoolean("kerdes")) olvasatlanIds += id  // a kérdésé a válasz
            lista.addView(uzenetSor(u, ujE), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, dp(5), 0, dp(5))
            })
        }
        // Fókusz visszaállítása: az elmentett üzenet-sor azonosító alapján
        // (vagy az első üzenet-sor, végül az eszköz-doboz), a lista felépítése után
        lista.post {
            val sorok = (0 until lista.childCount).map { lista.getChildAt(it) }
            // Because the exact match is tried first, a previously focused device box (tag -1) is
            // found again before the first message row.
            val cel = sorok.firstOrNull { elozoTag != null && it.tag == elozoTag }
                ?: sorok.firstOrNull { it.tag is Int && it.tag != -1 }
                ?: st
            cel.requestFocus()
        }
        // Az olvasatlan üzenetek nyugtázása a háttérben, utána a jelvény frissítése
        if (olvasatlanIds.isNotEmpty()) halo.execute {
            for (id in olvasatlanIds) Api.uzenetJel(id, "nyugtazta")
            handler.post { Uzenetek.valtozott?.invoke() }
        }
    }

    private fun uzenetSor(x: JSONObject, ujE: Boolean): View = LinearLayout(this).apply {
        val id = x.optInt("id")
        orientation = LinearLayout.VERTICAL
        // This id tag is what rajzol uses to put focus back on the same row after a rebuild.
        tag = id
        background = Tema.kartya(this@InfoActivity, 12f)
        isFocusable = true
        isClickable = true
        setPadding(dp(22), dp(14), dp(22), dp(14))
        // An unknown szint is labelled as a plain message, but only "altalanos" is grey, so any
        // other value, including an unknown one, is shown in amber.
        val szint = t(when (x.optString("szint")) {
            "nagyon_surgos" -> "⚠  Nagyon sürgős"
            "surgos" -> "❗  Sürgős"
            else -> "✉  Üzenet"
        })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(szoveg(szint, 15f, if (x.optString("szint") == "altalanos") "#FF94A3B8" else "#FFF0B429"))
            // Characters 12–16 of "YYYY-MM-DDTHH:MM…" give the HH:MM time shown after the date.
            addView(szoveg("  ·  ${datum(x.optString("mikor"))} ${x.optString("mikor").drop(11).take(5)}", 15f, "#FF94A3B8"))
            if (ujE) addView(szoveg(t("   ● új"), 15f, "#FFF07178")
                .apply { setTypeface(typeface, Typeface.BOLD) })
        })
        addView(szoveg(x.optString("szoveg"), 19f).apply { setPadding(0, dp(6), 0, 0) })

        if (x.optBoolean("kerdes")) {
            val valasz = x.optString("valasz").let { if (it.isEmpty() || it == "null") null else it }
            if (valasz != null) {
                // Any stored answer other than "igen" is displayed as "Nem".
                addView(szoveg(t("Válaszod: ") + t(if (valasz == "igen") "👍 Igen" else "👎 Nem"),
                    17f, "#FF8EE4AF").apply { setPadding(0, dp(8), 0, 0) })
            } else {
                addView(szoveg(t("OK: válasz (Igen / Nem)"), 15f, "#FFB4BEC9")
                    .apply { setPadding(0, dp(8), 0, 0) })
                // Only unanswered questions get a click action; every other row is focusable and
                // clickable but does nothing.
                setOnClickListener {
                    AlertDialog.Builder(context)
                        .setMessage(x.optString("szoveg"))
                        .setPositiveButton(t("👍 Igen")) { _, _ -> this@InfoActivity.valasz(id, "igen") }
                        .setNegativeButton(t("👎 Nem")) { _, _ -> this@InfoActivity.valasz(id, "nem") }
                        .show()
                }
            }
        }
    }

    private fun valasz(id: Int, v: String) {
        halo.execute {
            Api.hiv("/api/eszkoz/uzenet/$id",
                JSONObject().put("esemeny", "valasz").put("valasz", v), ido = 8000)
            // The badge callback fires and the list is reloaded so the answer appears. This
            // happens even if the request failed, but not once the screen is destroyed.
            handler.post { Uzenetek.valtozott?.invoke(); if (!isDestroyed) betolt() }
        }
    }
}
