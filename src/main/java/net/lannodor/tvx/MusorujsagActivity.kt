/*
 * Shows a TV guide: a searchable, tabbed channel list and, for the chosen channel, its programmes
 * split into day buttons. The channel list is fetched once on the single worker thread and stored
 * in `osszes`. `szur` and the tabs narrow it into `csatornak`, which `CsatAdapter` draws. Choosing
 * a row runs `valaszt`, which fetches that channel's guide into `musor`, derives `napok` and fills
 * `napMusor` for `MusorAdapter`. `akt` (the selected index), `gen` (which reply is current) and
 * `nyitott` (expanded rows) tie these steps together. Every worker result is applied through `h`
 * on the main thread. On a phone the list and the guide take turns on screen; otherwise they sit
 * side by side and `gomb` steers D-pad focus between them.
 */
package net.lannodor.tvx

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.Normalizer
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Műsorújság: csatornalista keresővel és fülekkel (Mind + csoportok).
 * Telefonon a kiválasztott csatorna műsora a lista helyére kerül, tévén
 * jobbra, a lista mellett jelenik meg, napokra bontva.
 */
class MusorujsagActivity : AlapActivity() {

    override val keret = "musor"
    /**
     * Every worker result is posted through this main-looper handler, so views and the list fields
     * are only changed on the UI thread. It also holds the delayed, token-tagged focus selections
     * from `CsatAdapter`.
     */
    private val h = Handler(Looper.getMainLooper())
    /**
     * A single thread runs requests one at a time in submission order, so a guide request queues
     * behind a still-running channel load.
     */
    private val halo: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Evaluated once, on first use. It decides everywhere between the phone layout, where list and
     * guide swap, and the side-by-side layout.
     */
    private val tel by lazy { Felulet.telefon(this) }
    private lateinit var bal: LinearLayout       // csatorna-oszlop vagy (telefonon) az egész
    private lateinit var musorDoboz: LinearLayout
    private lateinit var csatLista: RecyclerView
    private lateinit var kereso: EditText
    private lateinit var fulSor: LinearLayout
    private lateinit var musorFej: TextView
    private lateinit var napSor: LinearLayout
    private lateinit var musorLista: RecyclerView
    private lateinit var allapotSz: TextView

    /**
     * Every channel object from the API, in server order. It is the source for tabs, filtering and
     * the "nezett" list.
     */
    private var osszes: List<JSONObject> = emptyList()
    /**
     * `CsatAdapter` row p is `csatornak[p]`, and `akt` indexes this list, so whenever the list is
     * rebuilt `akt` must be remapped (see `szur`).
     */
    private var csatornak: List<JSONObject> = emptyList()    // szűrt lista
    private var aktFul = "mind"   // "nezett" | "mind" | "cs:<csoport>"
    /**
     * Index of the selected channel in `csatornak`, or -1 for none.
     */
    private var akt = -1
    /**
     * Bumped on each selection and on phone back. A guide reply is applied only if the value it
     * captured still equals this one, so late replies for an earlier channel are dropped.
     */
    private var gen = 0
    /**
     * The selected channel's programme rows. Each row is read as [start seconds, end seconds,
     * title, description].
     */
    private var musor: List<JSONArray> = emptyList()
    /**
     * Sorted, distinct local-midnight timestamps in seconds, from today on, with one day button
     * each.
     */
    private var napok: List<Long> = emptyList()
    /**
     * The day shown, as a midnight timestamp. Day buttons carry the same value as their tag, and
     * the highlight and focus code compare against it.
     */
    private var nap = 0L
    /**
     * Start seconds of the expanded rows. Two rows with the same start would expand together. The
     * set is cleared on every day or channel change.
     */
    private val nyitott = HashSet<Long>()
    /**
     * It can also hold header rows whose first element is -1.
     */
    private var napMusor: List<JSONArray> = emptyList()   // a kiválasztott csatorna kész listája

    /**
     * The result is truncated by `toInt`: at density 1.5, 3 dp gives 4.5 and then 4 px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Whole seconds, the same unit as the start and end values in programme rows.
     */
    private fun most() = System.currentTimeMillis() / 1000

    /**
     * Builds the whole view tree in code. `betolt` runs last, so its callback finds every lateinit
     * view assigned.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val gyoker = FrameLayout(this)
        val fo = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        gyoker.addView(fo, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        if (!tel) fo.setPadding(dp(32), dp(22), dp(32), 0)

        // bal: csatornalista szűrőkkel (telefonon ez a fő nézet is)
        bal = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        if (!tel) bal.addView(TextView(this).apply {
            text = "📅  " + t("Műsorújság")
            setTextColor(Color.WHITE); textSize = 26f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(4), 0, 0, dp(12))
        })

        // Every text change reruns `szur` at once. The search action hides the keyboard and moves
        // focus into the list.
        kereso = EditText(this).apply {
            hint = "🔍  " + t("Keresés"); setHintTextColor(0xFF8B96A3.toInt())
            setTextColor(Color.WHITE); textSize = if (tel) 16f else 17f; setSingleLine(true)
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            background = if (tel) android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.argb(120, 0, 0, 0)); cornerRadius = dp(22).toFloat()
            } else Tema.kartya(this@MusorujsagActivity, 18f)
            setPadding(dp(16), dp(9), dp(16), dp(9))
            addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
                override fun afterTextChanged(s: Editable?) = szur()
            })
            setOnEditorActionListener { v, _, _ ->
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(v.windowToken, 0)
                // a billentyűzet bezárása után az első csatorna kapja a fókuszt
                csatLista.post { csatLista.getChildAt(0)?.requestFocus() }
                // Returning true marks the editor action as handled.
                true
            }
        }
        bal.addView(kereso, LinearLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(if (tel) 12 else 0), dp(if (tel) 4 else 0), dp(if (tel) 12 else 4), dp(6)) })

        fulSor = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(if (tel) 12 else 0), 0, dp(12), 0)
        }
        bal.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; addView(fulSor)
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(4) })

        // Change animations are turned off so that the "jelol" payload rebinds swap the highlight
        // without a cross-fade.
        csatLista = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context); adapter = CsatAdapter()
            clipToPadding = false
            setPadding(dp(if (tel) 8 else 0), dp(4), dp(if (tel) 8 else 4), dp(24))
        }
        (csatLista.itemAnimator as? androidx.recyclerview.widget.SimpleItemAnimator)
            ?.supportsChangeAnimations = false
        bal.addView(csatLista, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // On a phone the list fills the screen; otherwise it is a fixed 330 dp column, and
        // `musorDoboz` takes the remaining width through weight 1.
        fo.addView(bal, if (tel) LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        else LinearLayout.LayoutParams(dp(330), MATCH_PARENT))

        // jobb/kijelölt: műsorsáv
        musorDoboz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            if (!tel) setPadding(dp(24), 0, 0, 0)
        }
        musorFej = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = if (tel) 19f else 24f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(if (tel) 14 else 4), dp(if (tel) 6 else 2), dp(8), dp(8))
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            // `valaszt` prefixes the heading with "‹" on a phone to match this back action.
            if (tel) setOnClickListener { vissza() }   // fejléc = vissza a csatornákhoz
        }
        musorDoboz.addView(musorFej)
        napSor = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(if (tel) 12 else 0), 0, dp(12), 0)
        }
        musorDoboz.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; addView(napSor)
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        // Stacks the status text over the programme list. `allapotSz` is visible while a guide
        // loads and when it is empty or failed.
        val frame = FrameLayout(this)
        musorLista = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context); adapter = MusorAdapter()
            clipToPadding = false
            setPadding(dp(if (tel) 8 else 0), 0, dp(8), dp(28))
        }
        (musorLista.itemAnimator as? androidx.recyclerview.widget.SimpleItemAnimator)
            ?.supportsChangeAnimations = false
        frame.addView(musorLista, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        allapotSz = TextView(this).apply {
            setTextColor(0xFFB4BEC9.toInt()); textSize = if (tel) 15f else 19f
            gravity = Gravity.CENTER; setPadding(dp(24), dp(40), dp(24), dp(24))
            visibility = View.GONE
        }
        frame.addView(allapotSz, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        musorDoboz.addView(frame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        fo.addView(musorDoboz, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        // On a phone the guide starts hidden and is shown when a row is tapped or a channel
        // arrives in the intent.
        if (tel) musorDoboz.visibility = View.GONE

        // It is added after `fo`, so within the root FrameLayout it lies above the content. It is
        // handed to `alapBeallit`.
        val also = FrameLayout(this)
        gyoker.addView(also, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(gyoker)
        alapBeallit(also)
        betolt()
    }

    /** Visszatéréskor frissíti az EPG-t, utána a csatornasorokat. */
    override fun onResume() {
        super.onResume()
        // Rebinding every row refreshes each row's current-programme subtitle after the refresh.
        Epg.frissit { csatLista.adapter?.notifyItemRangeChanged(0, csatornak.size) }
    }

    // A row selection still pending would start a request on the stopped worker.
    override fun onDestroy() { super.onDestroy(); h.removeCallbacksAndMessages(null); halo.shutdown() }

    /**
     * NFD splits accented letters into a base letter plus combining marks, the regex strips the
     * marks, and the result is lowercased. For example "Műsor" becomes "musor", so search ignores
     * accents and case.
     */
    private fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "").lowercase()

    // ---- fül-sor: Mind + csoportok ----
    private fun fulekRajzol() {
        // Tab order is "nezett" (only when non-empty), then "mind", then one tab per distinct
        // group in order of first appearance. Channels without "csoport" fall under the
        // `t("Egyéb")` label.
        val fulok = mutableListOf<Pair<String, String>>()  // kulcs, címke
        // "Nézett" csak akkor, ha van mit mutatni
        if (Folyt.nezettCsatornak(this, osszes).isNotEmpty())
            fulok += "nezett" to t("⭐  Nézettek")
        fulok += "mind" to t("Mind")
        osszes.map { it.optString("csoport", t("Egyéb")) }.distinct().forEach {
            fulok += "cs:$it" to it
        }
        // If the current tab's key no longer exists, for example because the watched list became
        // empty, fall back to "mind" so the highlight and `szur` agree.
        if (fulok.none { it.first == aktFul }) aktFul = "mind"
        fulSor.removeAllViews()
        fulok.forEach { (kulcs, cimke) ->
            val tab = TextView(this).apply {
                text = cimke; setTextColor(Color.WHITE); textSize = if (tel) 14f else 15f
                isFocusable = true; isClickable = true
                setPadding(dp(14), dp(6), dp(14), dp(6))
                // The active tab is marked by alpha and bold type. `fulekre` later finds it by its
                // bold typeface, so these must stay in step.
                alpha = if (kulcs == aktFul) 1f else 0.65f
                setTypeface(null, if (kulcs == aktFul) Typeface.BOLD else Typeface.NORMAL)
                background = if (tel) android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat()
                    setColor((if (kulcs == aktFul) Tema.akt(context).kiemel else Color.argb(110, 0, 0, 0)))
                } else Tema.kartya(this@MusorujsagActivity, 16f)
                // Redraws the tabs to move the highlight, then refilters for the new tab.
                setOnClickListener { aktFul = kulcs; fulekRajzol(); szur() }
            }
            fulSor.addView(tab, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                .apply { setMargins(0, 0, dp(8), 0) })
        }
    }

    /**
     * A non-empty query searches all channels regardless of tab. A channel matches on its name or
     * on its current programme title, both normalised.
     */
    private fun szur() {
        val q = norm(kereso.text.toString().trim())
        // Remembers the selected channel's id before the list is replaced, so the selection can be
        // found again afterwards.
        val azonos = csatornak.getOrNull(akt)?.optString("id")
        val forras = when {
            q.isNotEmpty() -> osszes
            aktFul == "nezett" -> Folyt.nezettCsatornak(this, osszes)
            aktFul.startsWith("cs:") -> osszes.filter {
                it.optString("csoport", t("Egyéb")) == aktFul.removePrefix("cs:") }
            else -> osszes
        }
        csatornak = if (q.isEmpty()) forras else forras.filter {
            norm(it.optString("nev")).contains(q) ||
                norm(Epg.mostani(it.optString("id"))?.cim ?: "").contains(q)
        }
        // akt a szűrt listában is ugyanarra a csatornára mutat
        akt = csatornak.indexOfFirst { it.optString("id") == azonos }
        // `akt` becomes -1 when the selected channel is filtered out, so no row is highlighted,
        // but the shown guide stays.
        csatLista.adapter?.notifyDataSetChanged()
        csatLista.scrollToPosition(0)
    }

    // ---- adat ----
    private fun betolt() {
        // The list loads on the worker; its result is applied on the main thread through `h`.
        allapotSz.text = t("Betöltés…")
        halo.execute {
            val eg = Api.csatornak()
            h.post {
                // A destroyed screen's worker is stopped: nothing more is loaded.
                if (isFinishing || isDestroyed) return@post
                // A missing array is treated as empty, so a failed call yields an empty list and
                // tabs with only "mind" (plus "nezett" if any).
                val tomb = eg.tomb ?: JSONArray()
                osszes = (0 until tomb.length()).map { tomb.getJSONObject(it) }
                csatornak = osszes
                fulekRajzol()
                csatLista.adapter?.notifyDataSetChanged()
                // az átadott vagy az utoljára nézett csatorna
                val induloId = intent.getStringExtra("csatorna")
                    ?: Profil.prefs(this@MusorujsagActivity).getString("utolso", null)
                // The start channel is the intent extra, or else the id saved as "utolso" by
                // `indit`. If no channel matches, index 0 is used.
                val indulo = csatornak.indexOfFirst { it.optString("id") == induloId }
                    .let { if (it < 0) 0 else it }
                // A phone opened for one channel skips the list and shows its guide directly.
                // `vissza` then finishes the screen instead of returning to the list.
                if (tel && intent.getStringExtra("csatorna") != null && csatornak.isNotEmpty()) {
                    bal.visibility = View.GONE       // egyből az EPG, nem a lista
                    musorDoboz.visibility = View.VISIBLE
                    valaszt(indulo)
                }
                // Tévén a kiinduló csatornára ugrunk, és az kapja a fókuszt.
                if (!tel && csatornak.isNotEmpty()) {
                    valaszt(indulo)
                    csatLista.scrollToPosition(indulo)
                    // Posted so the row view exists after layout before focus is requested.
                    csatLista.post {
                        csatLista.layoutManager
                            ?.findViewByPosition(indulo)?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Clears the shown guide, moves the row highlight and fetches "/api/epg/<id>" for the channel
     * at index i.
     */
    private fun valaszt(i: Int) {
        // The same index with a loaded guide is a no-op. An empty guide, for example after a
        // failure, allows a retry.
        if (i == akt && musor.isNotEmpty()) return
        akt = i
        // `gen` is bumped before the range check, so even an out-of-range i, such as -1 from an
        // unbound holder, invalidates pending replies.
        val g = ++gen
        val c = csatornak.getOrNull(i) ?: return
        musorFej.text = (if (tel) "‹  " else "") + c.optString("nev")
        musor = emptyList(); napMusor = emptyList(); napok = emptyList()
        nyitott.clear(); napSor.removeAllViews()
        musorLista.adapter?.notifyDataSetChanged()
        allapotSz.text = t("Betöltés…"); allapotSz.visibility = View.VISIBLE
        // With the "jelol" payload `CsatAdapter` only restyles the highlight and does not reload
        // logos or texts.
        csatLista.adapter?.notifyItemRangeChanged(0, csatornak.size, "jelol")
        halo.execute {
            val eg = Api.hiv("/api/epg/${c.optString("id")}")
            h.post {
                // Drops the reply if another selection or a phone back has happened since this
                // request started.
                if (g != gen || isFinishing) return@post
                val tomb = eg.json?.optJSONArray("musor") ?: JSONArray()
                // Entries that are not arrays are skipped by `mapNotNull`.
                musor = (0 until tomb.length()).mapNotNull { tomb.optJSONArray(it) }
                if (musor.isEmpty()) {
                    // A successful call without rows shows the "no guide" text; otherwise the
                    // call's error text is shown.
                    allapotSz.text = if (eg.ok) t("Ehhez a csatornához nincs műsorújság.") else eg.hiba
                    return@post
                }
                allapotSz.visibility = View.GONE
                // nap-gombok csak mától; a mai nap a kezdő, ha van rá műsor
                val ma = napKezd(most())
                // Each start is mapped to its local midnight, past days are dropped, and the rest
                // are deduplicated and sorted. Starts of yesterday 23:00, today 10:00 and tomorrow
                // 06:00 give [today, tomorrow]. If every row is in the past, only today remains.
                napok = musor.map { napKezd(it.optLong(0)) }.filter { it >= ma }
                    .distinct().sorted()
                    .ifEmpty { listOf(ma) }
                // Opens today if it has rows, otherwise the earliest remaining day.
                nap = napKezd(most()).let { if (it in napok) it else napok.first() }
                napokRajzol()
                musorRajzol(true)
            }
        }
    }

    /**
     * Uses the default time zone: a time of 14:35:20 maps to 00:00:00 of the same local day,
     * returned in seconds.
     */
    private fun napKezd(t: Long): Long {
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = t * 1000 }
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0); cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0); cal.set(java.util.Calendar.MILLISECOND, 0)
        return cal.timeInMillis / 1000
    }

    private fun napNev(n: Long): String {
        // Whole days from today. Rounding absorbs 23- or 25-hour days around clock changes: 23 h /
        // 24 h is about 0.958, which rounds to 1.
        val ap = ((n - napKezd(most())) / 86400.0).roundToInt()
        val millis = n * 1000
        val nyelv = Nyelv.locale
        // Full weekday name plus month.day in `Nyelv.locale`; 7 March gives "3.7.".
        val nev = java.text.SimpleDateFormat("EEEE", nyelv).format(java.util.Date(millis))
        val datum = java.text.SimpleDateFormat("M.d.", nyelv).format(java.util.Date(millis))
        // tegnap/ma/holnap saját felirattal, a többi nap neve és dátuma
        val kozos = when (ap) { -1 -> t("Tegnap"); 0 -> t("Ma"); 1 -> t("Holnap"); else -> null }
        // Only a generic day is capitalised, turning a lowercase weekday name such as "péntek"
        // into "Péntek".
        return kozos ?: (nev.replaceFirstChar { it.uppercase() } + " " + datum)
    }

    /**
     * Each button is tagged with its midnight value, so `napJelol` and `napokra` can find the
     * selected one.
     */
    private fun napokRajzol() {
        napSor.removeAllViews()
        napok.forEach { n ->
            napSor.addView(TextView(this).apply {
                text = napNev(n); tag = n
                setTextColor(Color.WHITE); textSize = if (tel) 14f else 17f
                background = Tema.kartya(context, 16f); isFocusable = true; isClickable = true
                setPadding(dp(14), dp(7), dp(14), dp(7))
                // Choosing a day collapses the expanded rows, moves the highlight, redraws the
                // list and jumps to the running programme.
                setOnClickListener { nap = n; nyitott.clear(); napJelol(); musorRajzol(true) }
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { setMargins(0, 0, dp(8), 0) })
        }
        napJelol()
    }

    private fun napJelol() {
        // csak a kijelölt nap kiemelése, a fókuszt nem mozgatja
        for (i in 0 until napSor.childCount) (napSor.getChildAt(i) as TextView).apply {
            alpha = if (tag == nap) 1f else 0.6f
            setTypeface(null, if (tag == nap) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /** A kijelölt nap műsora; a mai napnál előtte a tegnapi is, Tegnap/Ma fejléccel. */
    private fun musorRajzol(ugras: Boolean) {
        // For today, when yesterday has rows, the list becomes a "Tegnap" header, yesterday's
        // rows, a "Ma" header, then today's rows. Headers are [-1, -1, label]: `MusorAdapter`
        // draws a negative start as a header, and `mostIndex` skips them.
        val ma = napKezd(most())
        napMusor = if (nap == ma) {
            val tegnap = ma - 86400
            val eleje = musor.filter { napKezd(it.optLong(0)) == tegnap }
            if (eleje.isEmpty()) musor.filter { napKezd(it.optLong(0)) == nap }
            else listOf(JSONArray().put(-1).put(-1).put(t("Tegnap")))  // fejléc-sor elválasztóként
                .plus(eleje)
                .plus(JSONArray().put(-1).put(-1).put(t("Ma")))
                .plus(musor.filter { napKezd(it.optLong(0)) == nap })
        } else musor.filter { napKezd(it.optLong(0)) == nap }
        musorLista.adapter?.notifyDataSetChanged()
        // a most futó (vagy az első) műsorra görget, kicsit a lista teteje alá
        if (ugras) {
            // Offset by 40 dp so the target row sits a little below the top of the list.
            val i = mostIndex()
            (musorLista.layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(i, dp(40))
        }
    }

    /**
     * Saves the id as "utolso" for `betolt`, then opens the player with the whole filtered list as
     * JSON and the channel's position in it. If the channel is not in the list, position 0 is
     * sent.
     */
    private fun indit(c: JSONObject) {
        Profil.prefs(this).edit().putString("utolso", c.optString("id")).apply()
        startActivity(Intent(this, LejatszoActivity::class.java)
            .putExtra("csatornak", JSONArray(csatornak).toString())
            .putExtra("index", csatornak.indexOf(c).coerceAtLeast(0)))
    }

    /**
     * Phone only. Returns true when it handled back.
     */
    private fun vissza(): Boolean {
        if (tel && musorDoboz.visibility == View.VISIBLE) {
            // ha egy csatornához nyitották meg, nincs lista, ahová vissza lehetne lépni
            if (intent.getStringExtra("csatorna") != null) { finish(); return true }
            musorDoboz.visibility = View.GONE; bal.visibility = View.VISIBLE
            // Invalidates any guide reply still pending for the abandoned channel.
            gen++
            return true
        }
        return false
    }

    /** Ma a most futó műsor sora, különben (vagy ha nincs ilyen) az első valódi műsoré. */
    private fun mostIndex(): Int {
        val most = most()
        // Today, this picks the first real row whose end is after now, which is the running
        // programme or the next one. With ends at 10:00 and 12:00 and now 11:00 it picks the
        // second.
        val futo = if (nap == napKezd(most)) napMusor.indexOfFirst {
            it.optLong(0) >= 0 && it.optLong(1) > most }
        else -1
        // Otherwise the first real row is used, or 0 if there is none.
        return if (futo >= 0) futo
        else napMusor.indexOfFirst { it.optLong(0) >= 0 }.coerceAtLeast(0)
    }

    private fun musorraLep() {
        // Focuses the row directly if it is laid out. Otherwise it scrolls there first and
        // requests focus after the next layout pass.
        val j = mostIndex()
        val lm = musorLista.layoutManager as LinearLayoutManager
        (lm.findViewByPosition(j))?.requestFocus() ?: run {
            lm.scrollToPositionWithOffset(j, dp(40))
            musorLista.post { lm.findViewByPosition(j)?.requestFocus() }
        }
    }

    private fun napokra(): Boolean? {
        // Falls back to the first button when none carries `nap`. The result is null when there
        // are no buttons.
        val gomb = (0 until napSor.childCount).map { napSor.getChildAt(it) }
            .firstOrNull { it.tag == nap } ?: napSor.getChildAt(0)
        return gomb?.requestFocus()
    }

    private fun fulekre(): Boolean? {
        // The active tab is found by the bold typeface that `fulekRajzol` gives it.
        val aktElem = (0 until fulSor.childCount).map { fulSor.getChildAt(it) }
            .firstOrNull { (it as TextView).typeface?.isBold == true } ?: fulSor.getChildAt(0)
        return aktElem?.requestFocus()
    }

    // ---- távirányító ----
    override fun gomb(e: KeyEvent): Boolean {
        // Remote navigation outside the phone layout only. Returning true consumes the key, so
        // default focus search does not also move.
        if (!tel && e.action == KeyEvent.ACTION_DOWN) {
            val m = currentFocus
            val szulo = m?.parent
            // A parent of `musorLista` means focus rests on a programme row.
            if (szulo == musorLista && napSor.childCount > 0) {
                // jobbra, vagy a műsorlista tetejéről felfelé: a kijelölt nap gombjára
                if (e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { napokra(); return true }
                // If focus search upward leaves the list, the row is at its top, so focus goes to
                // the day buttons.
                if (e.keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                    m?.focusSearch(View.FOCUS_UP)?.parent != musorLista) { napokra(); return true }
            }
            if (szulo == napSor && e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && napMusor.isNotEmpty()) {
                musorraLep(); return true
            }
            // a csatornalista tetejéről felfelé a fülekre, onnan a keresőre
            if (szulo == csatLista && e.keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                m?.focusSearch(View.FOCUS_UP)?.parent != csatLista) { fulekre(); return true }
            if (szulo == fulSor && e.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                kereso.requestFocus(); return true
            }
            // a fülekről lefelé az első látható csatornára
            if (szulo == fulSor && e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                csatLista.getChildAt(0)?.requestFocus()
                return true
            }
        }
        // Right on a channel row is consumed on both key actions so the UP event does not move
        // focus on its own. The move happens only on ACTION_DOWN.
        if (!tel && e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
            currentFocus?.parent == csatLista && napMusor.isNotEmpty()) {
            if (e.action == KeyEvent.ACTION_DOWN) musorraLep(); return true
        }
        // Phone back while the guide shows is consumed on both actions and acts on UP, returning
        // to the list or closing the screen.
        if (e.keyCode == KeyEvent.KEYCODE_BACK && tel && musorDoboz.visibility == View.VISIBLE) {
            if (e.action == KeyEvent.ACTION_UP) vissza()
            return true
        }
        return false
    }

    /**
     * Each row is a logo plus a column of name and current programme title. `onBindViewHolder`
     * reaches these by child index, so the order must match.
     */
    inner class CsatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = csatornak.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val sor = LinearLayout(this@MusorujsagActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                isFocusable = true; isClickable = true
                setPadding(dp(8), dp(6), dp(10), dp(6))
            }
            sor.addView(ImageView(sor.context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(dp(56), dp(38)))
            val szoveg = LinearLayout(sor.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
            }
            szoveg.addView(TextView(szoveg.context).apply {
                setTextColor(Color.WHITE); textSize = if (tel) 16f else 17f
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
            szoveg.addView(TextView(szoveg.context).apply {
                setTextColor(0xFFB4BEC9.toInt()); textSize = 13f
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
            sor.addView(szoveg, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            sor.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                .apply { setMargins(0, dp(3), 0, dp(3)) }
            return object : RecyclerView.ViewHolder(sor) {}
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, p: Int, lista: MutableList<Any>) {
            if (lista.isNotEmpty()) { jelol(vh.itemView, p); return }   // csak a kijelölés frissül
            onBindViewHolder(vh, p)
        }
        /** Tévén a kiválasztott csatorna kiemelt hátteret kap, a többi kártyát. */
        private fun jelol(v: View, p: Int) {
            // Outside the phone layout, the selected row gets an accent fill with a stroke when
            // focused and a half-transparent fill otherwise. Other rows, and all rows on a phone,
            // get the card background.
            v.background = if (!tel && p == akt) {
                val tema = Tema.akt(this@MusorujsagActivity)
                val s = resources.displayMetrics.density
                android.graphics.drawable.StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), android.graphics.drawable.GradientDrawable().apply {
                        cornerRadius = 10 * s; setColor(tema.kiemel); setStroke((2 * s).toInt(), Color.argb(200, 230, 235, 240)) })
                    addState(intArrayOf(), android.graphics.drawable.GradientDrawable().apply {
                        cornerRadius = 10 * s; setColor(tema.kiemel); alpha = 150 })
                }
            } else Tema.kartya(this@MusorujsagActivity, 10f)
        }
        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, p: Int) {
            val c = csatornak[p]
            val sor = vh.itemView as LinearLayout
            jelol(sor, p)
            val kep = sor.getChildAt(0) as ImageView
            // Only a logo path beginning with "/" becomes an address. Otherwise `url` is null, and
            // the image gets no backdrop and no padding.
            val url = c.optString("logo").takeIf { it.startsWith("/") }
                ?.let { "https://media.example$it" }
            kep.background = url?.let { android.graphics.drawable.GradientDrawable().apply {
                setColor(0xFFDCE2E8.toInt()); cornerRadius = dp(5).toFloat() } }
            val pad = if (url != null) dp(3) else 0
            kep.setPadding(pad, pad, pad, pad)
            Kep.betolt(kep, url, 160, Betujel(c.optString("nev")))
            val szoveg = sor.getChildAt(1) as LinearLayout
            (szoveg.getChildAt(0) as TextView).text = c.optString("nev")
            val most = Epg.mostani(c.optString("id"))
            (szoveg.getChildAt(1) as TextView).text = most?.cim ?: "–"
            // Focus selects the channel after a 250 ms pause. Earlier "valaszt"-tagged callbacks
            // are removed first, so while scrolling only the row where focus stops loads its
            // guide. The position is read when the callback runs.
            sor.onFocusChangeListener = if (!tel) View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) { h.removeCallbacksAndMessages("valaszt")
                    h.postAtTime({ valaszt(vh.bindingAdapterPosition) }, "valaszt",
                        android.os.SystemClock.uptimeMillis() + 250) }
            } else null
            sor.setOnClickListener {
                val i = vh.bindingAdapterPosition
                // `akt` = -1 defeats the no-op check in `valaszt`.
                if (tel) { bal.visibility = View.GONE; musorDoboz.visibility = View.VISIBLE
                    akt = -1; valaszt(i) }   // akt = -1: ugyanarra a csatornára is újratölt
                else if (napMusor.isNotEmpty()) { musorraLep() }
            }
        }
    }

    /**
     * Two view types: 0 for header rows (negative start) and 1 for programmes. A programme block
     * holds, in order, a line with time and title, a `Sav` bar, and a detail text. Binding reaches
     * them by index.
     */
    inner class MusorAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = napMusor.size
        override fun getItemViewType(p: Int) = if (napMusor[p].optLong(0) < 0) 0 else 1
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            if (t == 0) {   // Tegnap/Ma fejléc
                val tv = TextView(this@MusorujsagActivity).apply {
                    setTextColor(0xFFB4BEC9.toInt()); textSize = if (tel) 14f else 16f
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(dp(6), dp(12), 0, dp(4))
                    layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                }
                return object : RecyclerView.ViewHolder(tv) {}
            }
            val blokk = LinearLayout(this@MusorujsagActivity).apply {
                orientation = LinearLayout.VERTICAL
                isFocusable = true; isClickable = true
                background = Tema.kartya(this@MusorujsagActivity, 10f)
                setPadding(dp(14), dp(9), dp(14), dp(9))
            }
            val sora = LinearLayout(blokk.context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            sora.addView(TextView(sora.context).apply {
                textSize = if (tel) 15f else 18f; maxLines = 1
                fontFeatureSettings = "tnum"
                setPadding(0, 0, dp(14), 0)
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            sora.addView(TextView(sora.context).apply {
                textSize = if (tel) 16f else 19f; maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            blokk.addView(sora)
            blokk.addView(Sav(blokk.context), LinearLayout.LayoutParams(MATCH_PARENT, dp(3))
                .apply { topMargin = dp(6) })
            blokk.addView(TextView(blokk.context).apply {
                setTextColor(0xFFCBD5E1.toInt()); textSize = if (tel) 14f else 16f
                setLineSpacing(0f, 1.15f); setPadding(0, dp(6), 0, 0)
            })
            blokk.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                .apply { setMargins(0, dp(3), 0, dp(3)) }
            return object : RecyclerView.ViewHolder(blokk) {}
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, p: Int) {
            val a = napMusor[p]
            if (vh.itemView is TextView) {
                (vh.itemView as TextView).text = a.optString(2); return
            }
            // A row is running when start ≤ now < end, and finished when end ≤ now. With a start
            // of 100, an end of 200 and now 200, it is finished, not running.
            val ms = a.optLong(0); val me = a.optLong(1)
            val fut = most()
            val aktEsemeny = fut in ms until me
            val mar = me <= fut
            val blokk = vh.itemView as LinearLayout
            val sora = blokk.getChildAt(0) as LinearLayout
            (sora.getChildAt(0) as TextView).apply {
                text = Epg.ora(ms)
                setTextColor(if (aktEsemeny) 0xFFF0B429.toInt() else 0xFF94A3B8.toInt())
            }
            (sora.getChildAt(1) as TextView).apply {
                text = a.optString(2) + if (aktEsemeny) "   ● "+t("most") else ""
                setTextColor(if (mar) 0xFF94A3B8.toInt() else Color.WHITE)
                setTypeface(null, if (aktEsemeny) Typeface.BOLD else Typeface.NORMAL)
            }
            val sav = blokk.getChildAt(1) as Sav
            sav.visibility = if (aktEsemeny) View.VISIBLE else View.GONE
            // The bar is shown and updated only for the running row.
            if (aktEsemeny)
                sav.setArany(Epg.arany(Epg.Musor(ms, me, "")))
            val leiras = a.optString(3)
            val nyit = ms in nyitott
            (blokk.getChildAt(2) as TextView).apply {
                // The detail text joins the description (if any), a hint on the running row, and
                // the time range. It is visible only while the row is expanded.
                text = listOfNotNull(leiras.takeIf { it.isNotEmpty() },
                    if (aktEsemeny) t("OK / koppintás: nézd most") else null,
                    "${Epg.ora(ms)}–${Epg.ora(me)}").joinToString("\n")
                visibility = if (nyit) View.VISIBLE else View.GONE
            }
            blokk.alpha = if (mar) 0.55f else 1f
            // A click on an expanded running row starts the player. Any other click toggles
            // expansion and rebinds only this row. It needs a selected channel; with `akt` at -1
            // nothing happens.
            blokk.setOnClickListener {
                val c = csatornak.getOrNull(akt) ?: return@setOnClickListener
                if (aktEsemeny && nyit) indit(c)
                else {
                    if (nyit) nyitott.remove(ms) else nyitott.add(ms)
                    // csak a bontott sor frissül
                    notifyItemChanged(vh.bindingAdapterPosition)
                }
            }
        }
    }
}
