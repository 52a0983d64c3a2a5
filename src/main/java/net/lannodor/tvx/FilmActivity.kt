/*
 * Shows the detail page of one film or series and lets the user start playback. On every resume,
 * `betolt` runs two API requests on a single background thread, posts the results to the main
 * thread, and stores the film JSON in `filmJson` and the base address in `alap`. It then calls
 * `rajzol`, which rebuilds the header, metadata, crew text, images, play buttons and person cards.
 * For a series, `rajzol` hands off to `sorozat` and `reszekRajzol`, which draw season tabs and
 * episode rows using the shared `evad` selection. On phones, `telefonra` rearranges the layout
 * once in `onCreate`, before any data arrives. Clicks start `VodActivity` with a JSON queue and a
 * start position, or `BongeszoActivity` for a person.
 */
package net.lannodor.tvx

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class FilmActivity : AlapActivity() {

    /**
     * Network results are posted through this main-looper handler, because views may only be
     * touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs each submitted request batch one at a time, in submission order; it is
     * shut down in `onDestroy`.
     */
    private val halo: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Computed once, on first access; `onCreate` reads it, so the value is fixed for the life of
     * the activity.
     */
    private val tel by lazy { Felulet.telefon(this) }

    /**
     * This is a getter, so every access calls `Profil.prefs` again rather than caching a
     * reference.
     */
    private val prefs: SharedPreferences get() = Profil.prefs(this)

    /**
     * The base address comes from the second request. While it is empty, `rajzol`, `szemelyKartya`
     * and `reszSor` build no image URLs.
     */
    private var alap = ""
    private var filmJson: JSONObject? = null
    /**
     * -1 means no season has been chosen yet. `sorozat` only picks a default in that case, so a
     * tab the user selected survives the redraw on each resume.
     */
    private var evad: Int = -1
    /**
     * Cleared at the end of the first `rajzol`, so later redraws refocus only when the focused
     * view was lost.
     */
    private var elsoRajz = true   // első rajzoláskor az első gomb kap fókuszt

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_film)
        alapBeallit(findViewById<FrameLayout>(R.id.uzenet_reteg))
        // This runs before any data arrives; it only moves views from the layout, so `rajzol`
        // later fills them in their new places.
        if (tel) telefonra()
    }

    // Telefonon a gombok, a sáv, a leírás és a stáb a fejléc alá kerülnek, egymás alá.
    private fun telefonra() {
        val tartalom = findViewById<LinearLayout>(R.id.tartalom)
        tartalom.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(28))
        findViewById<View>(R.id.borito).layoutParams = LinearLayout.LayoutParams(dpToPx(110), dpToPx(165))
        // This relies on the title's parent being the info column, and on that column's parent
        // being a direct child of `tartalom`. The moved views are inserted right after that child.
        val info = findViewById<View>(R.id.cim).parent as LinearLayout
        (info.layoutParams as LinearLayout.LayoutParams).setMarginStart(dpToPx(14))
        findViewById<TextView>(R.id.cim).setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
        findViewById<TextView>(R.id.eredeti).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        findViewById<TextView>(R.id.meta).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        // `pos` increments so the four views keep the listed order. For example, if the header row
        // sits at index 0, they land at indices 1, 2, 3 and 4.
        var pos = tartalom.indexOfChild(info.parent as View) + 1
        for (id in listOf(R.id.gombok, R.id.sav, R.id.leiras, R.id.stab)) {
            val v = findViewById<View>(id)
            // Each view is detached from `info` first, because an Android view can have only one
            // parent and adding it elsewhere would throw.
            info.removeView(v)
            // The bar gets a fixed 5 dp height while the others wrap their content; the buttons
            // get a larger top margin than the rest.
            tartalom.addView(v, pos++, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (id == R.id.sav) dpToPx(5) else ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(if (id == R.id.gombok) 16 else 10) })
        }
        val gombok = findViewById<LinearLayout>(R.id.gombok)
        gombok.orientation = LinearLayout.VERTICAL
        findViewById<TextView>(R.id.leiras).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        findViewById<TextView>(R.id.stab).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        // Az évadfülek sora vízszintesen görgethető.
        val evadok = findViewById<View>(R.id.evadok)
        // The index is taken before removal so the scroll view takes the tab row's exact slot.
        val evadPoz = tartalom.indexOfChild(evadok)
        tartalom.removeView(evadok)
        val gorget = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            // This works only because `evadok` was removed from `tartalom` just above.
            addView(evadok)
        }
        tartalom.addView(gorget, evadPoz, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dpToPx(18) })
    }

    /**
     * Reloading on every resume means progress saved while the player was open shows up after
     * returning.
     */
    override fun onResume() { super.onResume(); betolt() }

    /**
     * After shutdown no new tasks are accepted; a task already running still posts, which is why
     * the posted block checks whether the activity is finishing or destroyed.
     */
    override fun onDestroy() { super.onDestroy(); halo.shutdown() }

    /**
     * Converts dp to pixels for the current density, truncating the result. For example, 14 dp at
     * density 2.0 gives 28 px.
     */
    private fun dpToPx(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun betolt() {
        // The id defaults to 0 when the extra is missing.
        val id = intent.getIntExtra("id", 0)
        halo.execute {
            // Both requests run one after the other on the background thread. A failure of the
            // second only leaves `alap` at its previous value.
            val f = Api.hiv("/api/film/$id")
            val b = Api.hiv("/api/eszkoz/bongesz")
            handler.post {
                // A closed screen is not drawn.
                if (isFinishing || isDestroyed) return@post
                // If the film request fails, its error text replaces the title, and the previous
                // `filmJson` is kept without a redraw.
                if (!f.ok) { findViewById<TextView>(R.id.cim).text = f.hiba; return@post }
                if (b.ok) alap = b.json!!.optString("alap")
                filmJson = f.json
                // a film adatai a gyorsítótárba
                filmJson?.let { Forras.filmTarol(id, it) }
                rajzol()
            }
        }
    }

    private fun poz(id: Int) = Folyt.poz(this, id)
    private fun latta(id: Int) = Folyt.latta(this, id)
    /**
     * Formats seconds as a clock string. For example, 3725 gives "1:02:05" and 125 gives "2:05";
     * the hour part appears only from 3600 seconds.
     */
    private fun ido(mp: Int): String {
        return if (mp >= 3600) String.format("%d:%02d:%02d", mp / 3600, mp % 3600 / 60, mp % 60)
        else String.format("%d:%02d", mp / 60, mp % 60)
    }
    /**
     * Returns the array's non-empty strings, or an empty list when `filmJson` or the key is
     * missing.
     */
    private fun tomb(kulcs: String): List<String> {
        val a: JSONArray = filmJson?.optJSONArray(kulcs) ?: return emptyList()
        return (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
    }
    /**
     * Treats both an empty string and the literal text "null" as absent, since org.json's
     * `optString` returns "null" for a JSON null value.
     */
    private fun ertek(kulcs: String): String? =
        filmJson?.optString(kulcs)?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Builds a focusable, clickable text button that calls `kat` when clicked. When `fo` is false
     * it is drawn at 85% opacity; the season tabs also use this, and `reszekRajzol` later
     * overrides their alpha.
     */
    private fun gomb(szoveg: String, fo: Boolean = true, kat: () -> Unit) = TextView(this).apply {
        text = szoveg; setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tel) 16f else 19f)
        background = Tema.kartya(context)
        isFocusable = true; isClickable = true
        alpha = if (fo) 1f else 0.85f
        if (tel) { setPadding(dpToPx(18), dpToPx(11), dpToPx(18), dpToPx(11)); gravity = Gravity.CENTER }
        else setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, dpToPx(12), 0) }
        setOnClickListener { kat() }
    }

    /**
     * Section heading used by `szemelyek` above each group of person cards.
     */
    private fun cimsor(szoveg: String) = TextView(this).apply {
        text = szoveg; setTextColor(Color.parseColor("#FFB4BEC9"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        setPadding(0, dpToPx(20), 0, dpToPx(8))
    }

    /**
     * Every container is cleared before it is refilled, so this can run again on each resume
     * without duplicating views.
     */
    private fun rajzol() {
        val f = filmJson ?: return
        val id = f.optInt("id")
        val sorozat = f.optString("tipus") == "sorozat"
        // The focus is captured before the views are rebuilt, so the code can tell afterwards
        // whether the focused view survived.
        val voltFokusz = currentFocus

        findViewById<TextView>(R.id.cim).text = f.optString("cim")
        findViewById<TextView>(R.id.eredeti).apply {
            // The original title is hidden when it is missing or identical to the main title.
            val e = ertek("eredeti_cim")?.takeUnless { it == f.optString("cim") }
            this.text = e ?: ""; visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }

        val epizodok = f.optJSONArray("epizodok")
        // Counts distinct season numbers, specials included. For example, episodes in seasons 1,
        // 1, 2 and 0 give 3.
        val evadszam = if (sorozat && epizodok != null)
            (0 until epizodok.length()).map { epizodok.getJSONObject(it).optInt("evad") }.toSet().size
        else null
        // Quality labels are deduplicated while keeping the order of first appearance.
        val valtozatok = f.optJSONArray("valtozatok")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it).optString("minoseg") }
                .filter { it.isNotEmpty() }.distinct()
        } ?: emptyList()
        // Seconds in `hossz` are preferred and formatted with `ido`; minutes in `hossz_perc` are
        // the fallback, and series get no length. For example, `hossz` of 5400.0 gives "1:30:00".
        val hossz = if (sorozat) null
                    else f.optDouble("hossz", 0.0).takeIf { it > 0 }?.let { ido(it.toInt()) }
                          ?: f.optInt("hossz_perc").takeIf { it > 0 }?.let { t("%d perc").format(it) }
        // `listOfNotNull` drops missing parts, and the rest are joined with a dot separator.
        findViewById<TextView>(R.id.meta).text = listOfNotNull(
            ertek("kategoria_nev")?.let { t(it) }, ertek("ev"),
            evadszam?.let { t("%d évad, %d rész").format(it, epizodok?.length() ?: 0) },
            hossz,
            tomb("mufajok").joinToString(", ").takeIf { it.isNotEmpty() },
            f.optDouble("ertekeles", 0.0).takeIf { it > 0 }?.let { "★ %.1f".format(it) },
            valtozatok.joinToString(" / ").takeIf { it.isNotEmpty() }
        ).joinToString("  ·  ")
        findViewById<TextView>(R.id.leiras).text = ertek("leiras") ?: ""

        // Stáb: rendező, író, címkék, felirat.
        fun nevlista(kulcs: String): String {
            // Returns an empty string when the key is missing; `getJSONObject` throws if an
            // element is not an object.
            val a = f.optJSONArray(kulcs) ?: return ""
            return (0 until a.length()).joinToString(", ") { a.getJSONObject(it).optString("nev") }
        }
        // One crew line per category, skipping empty ones; subtitle labels are deduplicated.
        findViewById<TextView>(R.id.stab).text = listOfNotNull(
            nevlista("rendezok").takeIf { it.isNotEmpty() }?.let { t(if (sorozat) "Alkotó: " else "Rendező: ") + it },
            nevlista("irok").takeIf { it.isNotEmpty() }?.let { t("Író: ") + it },
            tomb("cimkek").joinToString(", ").takeIf { it.isNotEmpty() }?.let { t("Címkék: ") + it },
            f.optJSONArray("feliratok")?.takeIf { a -> a.length() > 0 }?.let { a ->
                t("Felirat: ") + (0 until a.length())
                    .map { a.getJSONObject(it).optString("cimke") }.distinct().joinToString(", ")
            }
        ).joinToString("\n")

        // Images are only requested once `alap` is known. When the flag is not 1, a null URL is
        // passed to `Kep.betolt`.
        if (alap.isNotEmpty()) {
            val borito = findViewById<ImageView>(R.id.borito)
            Kep.betolt(borito,
                if (f.optInt("borito") == 1) "$alap/film/$id/poster.jpg" else null, 440)
            val hatter = findViewById<ImageView>(R.id.hatterkep)
            Kep.betolt(hatter,
                if (f.optInt("hatter") == 1) "$alap/film/$id/fanart.jpg" else null, 1280)
        }

        // Lejátszó-gombok. Folytatásnál a folytatás a fő, az elejétől gombbal.
        val gombok = findViewById<LinearLayout>(R.id.gombok)
        // The buttons are rebuilt on every draw, because the labels depend on the saved position.
        gombok.removeAllViews()
        val sav = findViewById<Sav>(R.id.sav)

        if (!sorozat) {
            val p = poz(id)
            // The total is in seconds: `hossz`, or else `hossz_perc` × 60. For example, `hossz` 0
            // with `hossz_perc` 95 gives 5700.
            val total = f.optDouble("hossz", 0.0).let { if (it > 0) it else f.optInt("hossz_perc") * 60.0 }
            // Resuming is offered only past 30 seconds and when the film is not yet marked as
            // watched; otherwise a single button starts from 0.
            if (p > 30 && !latta(id)) {
                gombok.addView(gomb("▶  ${t("Folytatás")} (${ido(p)})") { lejatszik(id, f.optString("cim"), p) })
                gombok.addView(gomb(t("⟲  Elejétől"), fo = false) { lejatszik(id, f.optString("cim"), 0) })
            } else
                gombok.addView(gomb("▶  ${t(if (latta(id)) "Újra" else "Lejátszás")}") {
                    lejatszik(id, f.optString("cim"), 0) })
            // For example, a position of 2850 out of a total of 5700 shows a half-filled bar; the
            // bar stays hidden while the length is unknown.
            sav.visibility = if ((p > 30 || latta(id)) && total > 0) View.VISIBLE else View.GONE
            // The ratio is set only when a length exists, which avoids dividing by zero.
            if (total > 0) sav.setArany((p / total).toFloat())
            sav.setKesz(latta(id))
            // The series containers are cleared so a film shows no tabs or episodes left over from
            // earlier content.
            findViewById<LinearLayout>(R.id.evadok).removeAllViews()
            findViewById<LinearLayout>(R.id.reszek).removeAllViews()
        } else {
            sav.visibility = View.GONE
            // `sorozat` clears and refills the buttons itself and also picks the season.
            sorozat(f)
        }

        // Telefonon a gombok teljes szélességűek, egymás alatt.
        if (tel) for (i in 0 until gombok.childCount) {
            // On phones, every button gets full-width params with only a bottom margin, replacing
            // the right margin set in `gomb`.
            gombok.getChildAt(i).layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, dpToPx(8)) }
        }

        // The person cards are rebuilt on every draw, like the rest of the page.
        szemelyek(f)

        // Első rajzkor, vagy ha az előző fókusz eltűnt, az első gomb kapja a fókuszt.
        val fokuszMaradt = voltFokusz != null && voltFokusz.isAttachedToWindow
        // `removeAllViews` detaches the old buttons, so a previously focused button is no longer
        // attached. When a series has no next episode, there is no child and nothing gets focus.
        if (elsoRajz || !fokuszMaradt) gombok.getChildAt(0)?.requestFocus()
        elsoRajz = false
    }

    // Személy-kategóriák: rendező/alkotók, írók, szereplők.
    private fun szemelyek(f: JSONObject) {
        val doboz = findViewById<LinearLayout>(R.id.szemelyek)
        doboz.removeAllViews()
        val sorozat = f.optString("tipus") == "sorozat"
        listOf(
            "rendezok" to t(if (sorozat) "Alkotók" else "Rendező"),
            "irok" to t("Írók"),
            "szineszek" to t("Szereplők")
        ).forEach { (kulcs, cim) ->
            val a = f.optJSONArray(kulcs) ?: return@forEach
            // A category whose array is empty gets no heading.
            if (a.length() == 0) return@forEach
            doboz.addView(cimsor(cim))
            var sor: LinearLayout? = null
            for (i in 0 until a.length()) {
                // A new row starts every 3 cards on a phone and every 7 otherwise. For example, 8
                // actors on TV give rows of 7 and 1.
                if (i % (if (tel) 3 else 7) == 0) {
                    sor = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                    doboz.addView(sor)
                }
                // `sor` is never null here, because index 0 always creates the first row.
                sor!!.addView(szemelyKartya(a.getJSONObject(i)))
            }
        }
    }

    private fun szemelyKartya(x: JSONObject): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        background = Tema.kartya(context)
        isFocusable = true; isClickable = true
        setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(8))
        // Telefonon 3 kártya fér egy sorba.
        val szelesseg = if (tel) (resources.configuration.screenWidthDp - 52) / 3 else 150
        layoutParams = LinearLayout.LayoutParams(dpToPx(szelesseg), ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, 0, dpToPx(if (tel) 8 else 12), dpToPx(if (tel) 8 else 12)) }
        val kep = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.parseColor("#FF0B0D10"))
        }
        // A kép álló, 3:4 arányú.
        addView(kep, LinearLayout.LayoutParams(dpToPx(szelesseg - 12), dpToPx((szelesseg - 12) * 4 / 3)))
        val id = x.optInt("id")
        // The photo flag is accepted either as 1 or as true; a URL is built only for a positive id
        // and a known `alap`.
        val jeloltFoto = if ((x.optInt("foto") == 1 || x.optBoolean("foto")) &&
            id > 0 && alap.isNotEmpty()) "$alap/szemely/$id.jpg" else null
        val nev = x.optString("nev")
        Kep.betolt(kep, jeloltFoto, 200, Betujel(nev))
        addView(TextView(context).apply {
            text = x.optString("nev"); setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tel) 13f else 15f)
            maxLines = 2; gravity = Gravity.CENTER; setPadding(0, dpToPx(6), 0, 0)
            setTypeface(typeface, Typeface.BOLD)
        })
        x.optString("karakter").takeIf { it.isNotEmpty() && it != "null" }?.let { c ->
            addView(TextView(context).apply {
                text = c; setTextColor(Color.parseColor("#FFB4BEC9"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER
            })
        }
        // Kattintásra a böngésző az illető videóit mutatja.
        setOnClickListener {
            // Opens `BongeszoActivity` in "video" mode, passing the person's id and name.
            startActivity(Intent(this@FilmActivity, BongeszoActivity::class.java)
                .putExtra("mod", "video").putExtra("szemely", id)
                .putExtra("szemely_nev", x.optString("nev")))
        }
    }

    // Sorozat: évadfülek, részenként egy sor és egy folytatás gomb.
    private fun sorozat(f: JSONObject) {
        // A missing episode array becomes an empty one, so the lists, tabs and rows come out
        // empty.
        val epizodok = f.optJSONArray("epizodok") ?: JSONArray()
        val lista = (0 until epizodok.length()).map { epizodok.getJSONObject(it) }
        // Évadok sorrendben, a különkiadások (0. évad) a végén.
        val evadok = lista.map { it.optInt("evad") }.distinct()
            .sortedBy { if (it == 0) 99 else it }

        // This may be null, in which case no play button is added.
        val next = Folyt.kovetkezo(this, f)
        // This is the episode id last saved by `resz`; here it only changes the button label.
        val mentett = prefs.getInt("sorozat-${f.optInt("id")}", 0)
        if (evad < 0)
            // The default season is the next episode's season, else the first sorted season, else
            // 1.
            evad = next?.optInt("evad") ?: evadok.firstOrNull() ?: 1

        val gombok = findViewById<LinearLayout>(R.id.gombok)
        gombok.removeAllViews()
        next?.let { ep ->
            val p = poz(ep.optInt("id"))
            // For example, a position of 0 with a saved episode gives "Következő"; a position past
            // 30 seconds gives "Folytatás".
            val felirat = when { p > 30 -> "Folytatás"; mentett > 0 -> "Következő"; else -> "Lejátszás" }
            val kod = Folyt.sz(ep)
            val ido = if (p > 30) " (${ido(p)})" else ""
            gombok.addView(gomb("▶  ${t(felirat)}: $kod$ido") { resz(ep) })
        }

        val evadSor = findViewById<LinearLayout>(R.id.evadok)
        evadSor.removeAllViews()
        // Tabs appear only when there is more than one season; the tag stores the season number
        // for `reszekRajzol`.
        if (evadok.size > 1) for (e in evadok) {
            val nev = if (e == 0) t("Különkiadások") else t("%d. évad").format(e)
            // Clicking a tab sets `evad` and redraws only the episode list, not the whole page.
            evadSor.addView(gomb(nev, e == evad) { evad = e; reszekRajzol(lista) }.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f); setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
                tag = e
            })
        }
        reszekRajzol(lista)
    }

    private fun reszekRajzol(lista: List<JSONObject>) {
        val evadSor = findViewById<LinearLayout>(R.id.evadok)
        for (i in 0 until evadSor.childCount)
            // The tag holds a boxed Int, and Kotlin's `==` compares it by value; the current
            // season is fully opaque, the others are dimmed to 0.6.
            evadSor.getChildAt(i).alpha = if (evadSor.getChildAt(i).tag == evad) 1f else 0.6f

        val reszek = findViewById<LinearLayout>(R.id.reszek)
        reszek.removeAllViews()
        // Episodes keep their order in the JSON and are filtered to the selected season.
        lista.filter { it.optInt("evad") == evad }.forEach { ep -> reszek.addView(reszSor(ep)) }
    }

    // Rész-sor: kép, cím, kód + rövid leírás, és a megtekintettség sávja.
    private fun reszSor(e: JSONObject): View {
        val eid = e.optInt("id")
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = Tema.kartya(context)
            isFocusable = true; isClickable = true
            setPadding(dpToPx(10), dpToPx(8), dpToPx(14), dpToPx(8))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dpToPx(4), 0, dpToPx(4)) }
            addView(ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.parseColor("#FF0B0D10"))
                Kep.betolt(this, if (e.optInt("hatter") == 1 && alap.isNotEmpty())
                    "$alap/film/$eid/fanart.jpg" else null, 320)
            }, LinearLayout.LayoutParams(dpToPx(if (tel) 112 else 160), dpToPx(if (tel) 63 else 90)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpToPx(14), 0, 0, 0)
                addView(TextView(context).apply {
                    // The check mark is appended when the episode is marked as watched.
                    text = "${e.optInt("epizod")}. ${e.optString("cim")}" + if (latta(eid)) "   ✓" else ""
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tel) 15f else 18f)
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                })
                val p = poz(eid)
                addView(TextView(context).apply {
                    val kod = Folyt.sz(e)
                    val perc = e.optInt("hossz_perc").takeIf { it > 0 }?.let { t("%d perc").format(it) }
                    val leiras = e.optString("leiras").takeIf { it.isNotEmpty() && it != "null" }
                    text = listOfNotNull(kod, perc, leiras).joinToString(" · ")
                    setTextColor(Color.parseColor("#FFB4BEC9"))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                })
                // The bar needs a minute count. The ratio is the position over minutes × 60; for
                // example, 600 seconds of a 45-minute episode gives about 0.22.
                if ((p > 30 || latta(eid)) && e.optInt("hossz_perc") > 0) addView(Sav(context).apply {
                    setArany((p / (e.optInt("hossz_perc") * 60f)))
                    setKesz(latta(eid))
                }, LinearLayout.LayoutParams(if (tel) ViewGroup.LayoutParams.MATCH_PARENT else dpToPx(260), dpToPx(4)).apply {
                    topMargin = dpToPx(6)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            setOnClickListener { resz(e) }
        }
    }

    // Rész lejátszása a sorozat sorából, a mentett pozíciótól.
    private fun resz(e: JSONObject) {
        val f = filmJson ?: return
        // Stores the episode id under this series' key, which `sorozat` reads back as `mentett`.
        prefs.edit().putInt("sorozat-${f.optInt("id")}", e.optInt("id")).apply()
        // `Folyt.sor` returns the queue and this episode's index within it, both passed to the
        // player.
        val (sor, index) = Folyt.sor(f, e.optInt("id"))
        // Watched episodes restart from 0; otherwise playback starts from the saved position.
        val kezd = if (latta(e.optInt("id"))) 0 else poz(e.optInt("id"))
        startActivity(Intent(this, VodActivity::class.java)
            .putExtra("sor", sor.toString()).putExtra("index", index)
            .putExtra("kezd", kezd).putExtra("sorozat", f.optInt("id")))
    }

    private fun lejatszik(id: Int, cim: String, kezd: Int) {
        // A one-item queue at index 0; unlike `resz`, no series id is passed.
        val sor = JSONArray().put(JSONObject().put("id", id).put("cim", cim))
        startActivity(Intent(this, VodActivity::class.java)
            .putExtra("sor", sor.toString()).putExtra("index", 0).putExtra("kezd", kezd))
    }
}
