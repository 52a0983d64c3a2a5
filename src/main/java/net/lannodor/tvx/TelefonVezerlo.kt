package net.lannodor.tvx

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import org.json.JSONArray

/**
 * A tévélejátszó érintős vezérlője telefonon: koppintásra a csatorna neve és műsora,
 * előző/következő, csatornalista, hangsáv és felirat.
 */
class TelefonVezerlo(
    private val activity: Activity,
    kep: PlayerView,
    private val csatornak: JSONArray,
    private val akt: () -> Int,
    private val valaszt: (Int) -> Unit,
    private val valt: (Int) -> Unit,
    private val player: () -> ExoPlayer?,
) {
    private val reteg = FrameLayout(activity)
    private val vezerlok = FrameLayout(activity)
    private val nev = szoveg(20f).apply { setTypeface(typeface, Typeface.BOLD); maxLines = 1 }
    private val musor = szoveg(14f, 0xFFCBD5E1.toInt())
    private val listaDoboz = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val lista = panel(listaDoboz)
    private val savDoboz = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val savPanel = panel(savDoboz)

    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    private fun szoveg(sp: Float, szin: Int = Color.WHITE) = TextView(activity).apply { setTextColor(szin); textSize = sp }

    private fun panel(doboz: LinearLayout) = ScrollView(activity).apply {
        setBackgroundColor(Color.argb(230, 12, 16, 22)); visibility = View.GONE; addView(doboz)
    }

    init {
        kep.useController = false
        // a kép fölött, az üzenetréteg alatt
        kep.addView(reteg, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        reteg.setOnClickListener {
            if (!vissza()) vezerlok.visibility = if (vezerlok.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        vezerlok.visibility = View.GONE
        vezerlok.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.argb(150, 0, 0, 0))
            setPadding(dp(16), dp(12), dp(16), dp(12))
            addView(nev); addView(musor)
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        val gombok = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(Color.argb(150, 0, 0, 0))
        }
        fun gomb(ikon: String, sz: String, f: () -> Unit) = gombok.addView(szoveg(if (sz.isEmpty()) 24f else 13f).apply {
            text = if (sz.isEmpty()) ikon else "$ikon\n$sz"; gravity = Gravity.CENTER; setPadding(0, dp(10), 0, dp(10))
            setOnClickListener { f() }
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        gomb("⏮", "") { valt(-1) }
        gomb("☰", t("Csatornák")) { listaNyit() }
        gomb("🔊", t("Hangsáv")) { savNyit(C.TRACK_TYPE_AUDIO) }
        gomb("💬", t("Felirat")) { savNyit(C.TRACK_TYPE_TEXT) }
        gomb("⏭", "") { valt(+1) }
        vezerlok.addView(gombok, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        reteg.addView(vezerlok, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        reteg.addView(lista); reteg.addView(savPanel)
        elrendez(); frissit()
    }

    /** A csatorna neve és a most/utána sor. */
    fun frissit() {
        val i = akt()
        if (i !in 0 until csatornak.length()) return
        val cs = csatornak.getJSONObject(i)
        nev.text = "${i + 1}  ${cs.optString("nev")}"
        val sor = Epg.ketSor(cs.optString("id"))
        musor.text = sor ?: ""; musor.visibility = if (sor == null) View.GONE else View.VISIBLE
    }

    /** Forgatás után: állva a listák alul, fekve jobb oldalt. */
    fun elrendez() {
        val c = activity.resources.configuration
        val lp = if (c.orientation == Configuration.ORIENTATION_PORTRAIT)
            FrameLayout.LayoutParams(MATCH_PARENT, dp(c.screenHeightDp * 55 / 100), Gravity.BOTTOM)
        else FrameLayout.LayoutParams(dp(minOf(360, c.screenWidthDp / 2)), MATCH_PARENT, Gravity.END)
        lista.layoutParams = lp; savPanel.layoutParams = FrameLayout.LayoutParams(lp)
    }

    /** Nyitott listát vagy panelt zár; true, ha volt mit. */
    fun vissza(): Boolean {
        if (lista.visibility != View.VISIBLE && savPanel.visibility != View.VISIBLE) return false
        lista.visibility = View.GONE; savPanel.visibility = View.GONE
        return true
    }

    private fun sor(doboz: LinearLayout, sz: String, kiemel: Boolean = false, f: (() -> Unit)? = null) = doboz.addView(szoveg(17f).apply {
        text = sz; setPadding(dp(18), dp(12), dp(18), dp(12))
        if (kiemel) { setTextColor(0xFFF0B429.toInt()); setTypeface(typeface, Typeface.BOLD) }
        if (f != null) setOnClickListener { f(); vissza() }
    })

    private fun listaNyit() {
        listaDoboz.removeAllViews()
        for (n in 0 until csatornak.length())
            sor(listaDoboz, "${n + 1}  ${csatornak.getJSONObject(n).optString("nev")}", n == akt()) { valaszt(n) }
        savPanel.visibility = View.GONE; lista.visibility = View.VISIBLE
        lista.post { lista.scrollTo(0, listaDoboz.getChildAt(akt())?.top ?: 0) }
    }

    /** Hangsáv vagy felirat a lejátszó mostani sávjaiból. */
    private fun savNyit(tipus: Int) {
        savDoboz.removeAllViews()
        val felirat = tipus == C.TRACK_TYPE_TEXT
        savDoboz.addView(szoveg(15f, 0xFF94A3B8.toInt()).apply { text = t(if (felirat) "Felirat" else "Hangsáv"); setPadding(dp(18), dp(14), dp(18), dp(4)) })
        val p = player()
        val savok = p?.currentTracks?.groups.orEmpty().filter { it.type == tipus }
            .flatMap { g -> (0 until g.length).filter { g.isTrackSupported(it) }.map { g to it } }
            // HLS jelzés nélkül is ad egy üres CEA-608 sávot: nyelv és név nélkül nem kínáljuk
            .filter { (g, i) -> !felirat || g.getTrackFormat(i).let { it.language ?: it.label } != null }
        if (savok.size < (if (felirat) 1 else 2)) sor(savDoboz, t(if (felirat) "Ehhez az adáshoz nincs felirat." else "Ennek az adásnak egy hangsávja van."))
        else {
            if (felirat) sor(savDoboz, t("Ki"), savok.none { (g, i) -> g.isTrackSelected(i) }) {
                p!!.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(tipus, true).build()
            }
            savok.forEachIndexed { n, (g, i) ->
                val nyelv = g.getTrackFormat(i).let { it.label ?: it.language }
                sor(savDoboz, String.format(t("Sáv %d"), n + 1) + (nyelv?.let { " · $it" } ?: ""), g.isTrackSelected(i)) {
                    p!!.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(tipus, false)
                        .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, i)).build()
                }
            }
        }
        lista.visibility = View.GONE; savPanel.visibility = View.VISIBLE
    }
}
