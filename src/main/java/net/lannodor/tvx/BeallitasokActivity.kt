/*
 * Builds the device-only settings screen as a scrolling column of tappable rows, each showing a
 * title and the current value read from the "tvx" SharedPreferences or from helper objects. rajzol
 * rebuilds every row from scratch, and each row's handler opens a dialog through valaszt, nevKer
 * or a multi-choice builder, writes the choice back to preferences and then calls rajzol, recreate
 * or a restart. Lists that come from the server (background music, place search) are fetched on
 * the single worker executor and handled on the main thread through handler. The index of the
 * last focused row is kept in fokusz so a redraw can put focus back on the same row.
 */
package net.lannodor.tvx

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Beállítások: az erre a készülékre vonatkozó beállítások listája.
 */
class BeallitasokActivity : AlapActivity() {

    override val keret = "beallitasok"
    /**
     * Vertical container rebuilt by rajzol: two header TextViews first, then one child per sor
     * call, then a final device-model line; focus restoring relies on this layout.
     */
    private lateinit var lista: LinearLayout
    /**
     * Server replies arrive on the worker thread and are posted through this handler so dialogs
     * and preference writes happen on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so the music and place requests run one at a time in the order they were
     * submitted.
     */
    private val halo = Executors.newSingleThreadExecutor()
    /**
     * Zero-based index among the rows only, not counting the two header views; a new instance
     * after recreate starts again at 0.
     */
    private var fokusz = 0

    /**
     * Looked up on every access, so each use gets the same named preferences file without caching
     * an instance in a field.
     */
    private val pr get() = getSharedPreferences("tvx", Context.MODE_PRIVATE)

    // A pihentető kínálata percben (0 = kikapcsolva).
    private val PIHENO get() = listOf(Pair(0, t("Ki")))
        .plus(listOf(2, 5, 10, 20, 30).map { Pair(it, String.format(t("%d perc"), it)) })

    /**
     * Converts density-independent pixels to pixels and truncates, e.g. at a density of 2.0 dp(14)
     * gives 28.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val alap = FrameLayout(this)
        lista = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dp(Felulet.oldal(this@BeallitasokActivity, 120)), dp(28),
                dp(Felulet.oldal(this@BeallitasokActivity, 120)), dp(40))
        }
        alap.addView(ScrollView(this).apply { addView(lista); isFillViewport = true },
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Added after the ScrollView, so it is laid out on top of it at full size before being
        // handed to alapBeallit.
        val uzenetReteg = FrameLayout(this)
        alap.addView(uzenetReteg, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(alap)
        alapBeallit(uzenetReteg)
        rajzol()
    }

    override fun onDestroy() { super.onDestroy(); halo.shutdown() }

    /**
     * Clears the list and re-adds every row, so any handler that changes a stored value calls this
     * to show the new summary; it ends by restoring focus to the row in fokusz.
     */
    private fun rajzol() {
        lista.removeAllViews()
        lista.addView(TextView(this).apply {
            text = "⚙️  " + t("Beállítások"); setTextColor(Color.WHITE); textSize = 28f
            setTypeface(typeface, Typeface.BOLD); setPadding(0, 0, 0, dp(6))
            // Hidden on phones but still added, so the child indexes used by sor and the focus
            // restore stay the same on every device.
            if (Felulet.telefon(context)) visibility = View.GONE
        })
        lista.addView(TextView(this).apply {
            text = t("Ezek csak erre a készülékre vonatkoznak.")
            setTextColor(Color.parseColor("#FFCBD5E1")); textSize = 15f; setPadding(0, 0, 0, dp(14))
        })

        // Nyelv
        sor(t("Nyelv"), Nyelv.NYELVEK.first { it.first == Nyelv.kod }.second) {
            // Preselects the current language; after switching, Kezdo.frissit runs with true and
            // the activity is recreated so the whole screen is rebuilt.
            valaszt(t("Nyelv"), Nyelv.NYELVEK.map { it.second },
                Nyelv.NYELVEK.indexOfFirst { it.first == Nyelv.kod }) { i ->
                Nyelv.valt(this,Nyelv.NYELVEK[i].first)
                Kezdo.frissit(this,true)
                recreate()
            }
        }

        // Felület-mód
        val akt = Felulet.mod(this)
        // In "auto" mode the summary also names the detected kind, "telefon" or "tévé", chosen by
        // Felulet.erinto.
        sor(t("Felület"), t(Felulet.MODOK.first { it.first == akt }.second)
            + (if (akt == "auto") " (" + t(if (Felulet.erinto(this)) "telefon" else "tévé") + ")" else "")) {
            valaszt(t("Felület"), Felulet.MODOK.map { t(it.second) },
                Felulet.MODOK.indexOfFirst { it.first == akt }) { i ->
                pr.edit().putString("felulet", Felulet.MODOK[i].first).apply()
                // The flags clear the existing task, so this screen and everything below it finish
                // and MainActivity starts as the new root under the newly saved mode.
                startActivity(Intent(this, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        // Családtagok kezelése
        val tagok = Profil.tagok(this)
        // Lists every member's name joined by commas; with no members it shows a fallback text
        // instead of an empty value.
        sor(t("Családtagok"), tagok.joinToString(", ") { it.nev }
            .ifEmpty { t("nincs (mindenki közösen)") }) { csaladKezel() }
        // The viewer row appears only when at least one member exists, which also changes the row
        // count used by the focus restore.
        if (tagok.isNotEmpty()) {
            sor(t("Ki nézi most?"), Profil.akt(this)?.nev ?: "") {
                valaszt(t("Ki nézi most?"), tagok.map { it.nev },
                    tagok.indexOfFirst { it.id == Profil.aktId(this) }) { i ->
                    Profil.valaszt(this, tagok[i].id); rajzol() }
            }
        }

        // Téma
        val tema = Tema.akt(this)
        sor(t("Téma (háttér, színek)"), t(tema.nev)) {
            valaszt(t("Téma"), Tema.MIND.map { t(it.nev) }, Tema.MIND.indexOf(tema)) { i ->
                pr.edit().putString("tema", Tema.MIND[i].kulcs).apply(); recreate() }
        }

        // Háttérzene + hangerő
        sor(t("Háttérzene a menükben"), pr.getString("zene_nev", null)
            ?.takeIf { pr.getString("zene", "")!!.isNotEmpty() }?.let { t(it) } ?: t("Ki")) { zeneValaszt() }
        // Defaults to 0.15 when nothing is stored; the summary shows the label of the closest
        // Zene.HANGERO entry.
        val hangero = pr.getFloat("zene_hang", 0.15f)
        sor(t("A háttérzene hangereje"),
            t(Zene.HANGERO.minByOrNull { Math.abs(it.first - hangero) }!!.second)) {
            // The dialog only preselects an entry within 0.01 of the stored value, so a stored
            // value between entries shows the nearest label but opens with nothing checked.
            valaszt(t("Hangerő"), Zene.HANGERO.map { t(it.second) },
                Zene.HANGERO.indexOfFirst { Math.abs(it.first - hangero) < 0.01f }) { i ->
                pr.edit().putFloat("zene_hang", Zene.HANGERO[i].first).apply()
                Zene.frissit(this); rajzol() }
        }

        // Kezdőképernyő-widgetek
        val widgetek = Widget.KULCSOK.filter { Widget.be(this, it.first) }.map { t(it.second) }
        sor(t("Widgetek a kezdőképernyőn"),
            widgetek.joinToString(", ").ifEmpty { t("Ki") }) { widgetValaszt() }
        // A widgetek váltási gyakorisága (mp)
        sor(t("Widgetek váltása"),
            String.format(t("%d mp-enként"), Widget.ido(this))) {
            valaszt(t("Widgetek váltása"), Widget.IDOK.map { String.format(t("%d mp-enként"), it) },
                Widget.IDOK.indexOf(Widget.ido(this))) { i ->
                pr.edit().putInt("widget_ido", Widget.IDOK[i]).apply(); rajzol() }
        }
        // Hírsáv: be/ki, és mely hírkategóriák fussanak benne
        sor(t("Hírsáv a kezdőképernyő alján"),
            if (pr.getBoolean("hirsav", true)) t("Be") else t("Ki")) {
            // Flips the stored flag, treating a missing key as on, then redraws to show the new
            // state.
            pr.edit().putBoolean("hirsav", !pr.getBoolean("hirsav", true)).apply(); rajzol() }
        // The summary covers these four fixed keys, each counted as on unless "hir-<key>" is
        // stored as false; an empty result shows the "semmi" text.
        val mindKat = listOf("video" to "videoklub", "altalanos" to "hírek", "erdely" to "erdélyi", "it" to "IT")
            .filter { pr.getBoolean("hir-${it.first}", true) }
        sor(t("A hírsáv tartalma"), mindKat.joinToString(", ") { t(it.second) }.ifEmpty { t("semmi") }) { hirsavValaszt() }

        // Képernyőpihentető (0 perc = Ki)
        val pihenoAkt = pr.getInt("piheno_perc", 5)
        // A stored minute count not in PIHENO is still shown, formatted as minutes, and the dialog
        // then opens with nothing checked, e.g. a stored 15 is displayed but no radio button is
        // selected.
        sor(t("Képernyőpihentető"),
            PIHENO.firstOrNull { it.first == pihenoAkt }?.second ?: String.format(t("%d perc"), pihenoAkt)) {
            valaszt(t("Képernyőpihentető – ennyi idő után"), PIHENO.map { it.second },
                PIHENO.indexOfFirst { it.first == pihenoAkt }) { i ->
                pr.edit().putInt("piheno_perc", PIHENO[i].first).apply()
                piheno.mozdult(); rajzol() }
        }
        // Helység: ha nincs kézi település, automatikus (az internetkapcsolat helye).
        sor(t("Helység (időjárás)"), pr.getString("hely_nev", null) ?: run {
            val auto = t("Automatikus")
            Kezdo.adat?.optString("hely")?.takeIf { it.isNotEmpty() && it != "null" }
                ?.takeIf { Kezdo.adat?.optString("hely_forras") != "kezi" }
                ?.let { "$auto ($it)" } ?: auto
        }) { helyValaszt() }

        // Frissítés-ellenőrzés
        sor(t("Frissítés keresése"), "TVX ${BuildConfig.VERSION_NAME}") {
            Frissites.ellenoriz(this, true) }

        // Az eszköz modellje
        lista.addView(TextView(this).apply {
            text = String.format(t("Eszköz: %s"), Api.modell)
            setTextColor(Color.parseColor("#FF94A3B8")); textSize = 14f
            setPadding(dp(4), dp(18), 0, 0); })

        // Runs after layout; rows start at child 2 and childCount minus 4 is the last row's index,
        // e.g. with 13 rows childCount is 16, so a saved fokusz of 13 left over from a removed row
        // clamps to 12.
        lista.post { (lista.getChildAt(2 + fokusz.coerceIn(0, lista.childCount - 4)))?.requestFocus() }
    }

    /**
     * Appends one focusable card row whose click runs katt; the title takes the spare width and
     * the value sits at the end.
     */
    private fun sor(cim: String, ertek: String, katt: () -> Unit) {
        // Read before this row is added, so it equals the number of rows already present, which is
        // this row's zero-based index.
        val i = lista.childCount - 2
        val s = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = Tema.kartya(this@BeallitasokActivity)
            isFocusable = true; isClickable = true
            setPadding(dp(22), dp(14), dp(22), dp(14))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, dp(5), 0, dp(5)) }
            val telefon = Felulet.telefon(context)
            addView(TextView(context).apply { text = cim; setTextColor(Color.WHITE)
                textSize = if (telefon) 16f else 20f },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Az érték egysoros, a végén levágva; telefonon súllyal osztozik a címmel.
            addView(TextView(context).apply {
                // On phones the value gets weight 0.8 against the title's 1 and is cut off with an
                // ellipsis; on TV it wraps its content.
                text = ertek; setTextColor(Color.parseColor("#FFF0B429")); textSize = if (telefon) 14f else 19f
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.END
                setPadding(dp(10), 0, 0, 0) },
                if (telefon) LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.8f)
                else LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            // Remembers the row index whenever the row gains focus, so the next rajzol can focus
            // the same row again.
            setOnFocusChangeListener { _, f -> if (f) fokusz = i }
            setOnClickListener { katt() }
        }
        lista.addView(s)
    }

    /**
     * Single-choice dialog; akt is the preselected index, and -1 checks nothing; a tap closes the
     * dialog first and then passes the tapped index into l to kesz.
     */
    private fun valaszt(cim: String, l: List<String>, akt: Int, kesz: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(cim)
            .setSingleChoiceItems(l.toTypedArray(), akt) { d, i -> d.dismiss(); kesz(i) }
            .setNegativeButton(t("Mégse"), null).show()
    }

    /**
     * Családtagok kezelése: a lista + "Új" / sornévre koppintva átnevezés és törlés.
     */
    private fun csaladKezel() {
        // Builds the menu from a fresh read of the members each time it opens, so after any change
        // it is reopened to show the updated list.
        val tagok = Profil.tagok(this)
        // The "new member" entry is appended last, so its index equals tagok.size and every lower
        // index maps straight to a member.
        val nevek = tagok.map { "👤  ${it.nev}" } + t("＋ Új családtag…")
        AlertDialog.Builder(this).setTitle(t("Családtagok"))
            .setMessage(null)
            .setItems(nevek.toTypedArray()) { _, i ->
                if (i == tagok.size) nevKer(t("Új családtag neve"), "", t("Hozzáadás")) { n ->
                    Profil.hozzaad(this, n); rajzol(); csaladKezel() }
                else {
                    // Captured before the nested dialogs open, so rename and delete act on this
                    // member's id even after the list changes.
                    val cel = tagok[i]
                    AlertDialog.Builder(this).setTitle(cel.nev)
                        .setItems(arrayOf(t("Átnevezés"), t("Törlés"))) { _, j ->
                            if (j == 0) nevKer(t("Átnevezés"), cel.nev, t("Mentés")) { n ->
                                Profil.atnevez(this, cel.id, n); rajzol(); csaladKezel() }
                            else AlertDialog.Builder(this)
                                .setMessage(String.format(t("Törlöd %s családtagot? A folytatásai és kedvencei is törlődnek."), cel.nev))
                                .setPositiveButton(t("Igen")) { _, _ ->
                                    Profil.torol(this, cel.id); rajzol(); csaladKezel() }
                                .setNegativeButton(t("Nem"), null).show()
                        }.setNegativeButton(t("Mégse"), null).show()
                }
            }
            .setNegativeButton(t("Kész"), null).show()
        // Shown together with the dialog only when there are no members yet, to explain what
        // adding one does.
        if (tagok.isEmpty()) Toast.makeText(this,
            t("Ha van családtag, indításkor megkérdezzük, ki nézi, és mindenkinek külön a folytatás és a kedvencek."),
            Toast.LENGTH_LONG).show()
    }

    /**
     * Text-input dialog prefilled with ertek, with the cursor at its end; kesz receives the text
     * untrimmed and is never called for blank input.
     */
    private fun nevKer(cim: String, ertek: String, gomb: String, kesz: (String) -> Unit) {
        val be = EditText(this).apply {
            setText(ertek); setSelection(ertek.length); setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            imeOptions = EditorInfo.IME_ACTION_DONE }
        val dlg = AlertDialog.Builder(this).setTitle(cim)
            .setView(FrameLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(be) })
            .setPositiveButton(gomb) { _, _ -> if (be.text.toString().isNotBlank()) kesz(be.text.toString()) }
            .setNegativeButton(t("Mégse"), null).create()
        // Any editor action, not only Done, closes the dialog and submits like the positive
        // button; returning true consumes the action.
        be.setOnEditorActionListener { _, _, _ -> dlg.dismiss()
            if (be.text.toString().isNotBlank()) kesz(be.text.toString()); true }
        dlg.show(); be.requestFocus()
    }

    /**
     * Works on a local copy of each widget's on/off state, so Cancel discards all toggles and only
     * Done writes them.
     */
    private fun widgetValaszt() {
        val kulcsok = Widget.KULCSOK
        val valasz = BooleanArray(kulcsok.size) { i -> Widget.be(this, kulcsok[i].first) }
        AlertDialog.Builder(this)
            .setTitle(t("Widgetek: mi jelenjen meg?"))
            // A kijelölés menet közben frissüljön a tömbben – különben az OK nem a frissekkel dolgozna.
            .setMultiChoiceItems(kulcsok.map { t(it.second) }.toTypedArray(), valasz) { _, i, ok -> valasz[i] = ok }
            .setPositiveButton(t("Kész")) { _, _ ->
                val be = pr.edit()
                // Writes a flag for every key, changed or not, in one editor commit.
                kulcsok.forEachIndexed { i, (k, _) -> be.putBoolean("widget-$k", valasz[i]) }
                be.apply(); rajzol()
            }.setNegativeButton(t("Mégse"), null).show()
    }

    // Háttérzene: a szerveren élő katalógusból.
    private fun zeneValaszt() {
        // The list comes from the server request on the worker thread; the reply is shown through
        // handler, or an error dialog with valasz.hiba when it fails or has no array.
        halo.execute {
            val valasz = Api.hiv("/api/eszkoz/hatterzene")
            handler.post {
                // A screen left meanwhile gets no dialog.
                if (isFinishing || isDestroyed) return@post
                val tomb = valasz.tomb
                if (valasz.ok && tomb != null) {
                    // The first entry has an empty id, which the summary row treats as music
                    // turned off.
                    val lista = mutableListOf<Pair<String, String>>(Pair("", t("Ki (nincs háttérzene)")))
                    for (i in 0 until tomb.length()) tomb.getJSONObject(i).let { lista.add(Pair(it.optString("id"), t(it.optString("nev")))) }
                    val akt = pr.getString("zene", "") ?: ""
                    // A stored id missing from the reply falls back to index 0, the off entry;
                    // both the id and the shown name are saved, and the summary uses the name only
                    // while the id is non-empty.
                    valaszt(t("Háttérzene"), lista.map { it.second }, lista.indexOfFirst { it.first == akt }.coerceAtLeast(0)) { i ->
                        pr.edit().putString("zene", lista[i].first).putString("zene_nev", lista[i].second).apply()
                        Zene.frissit(this); rajzol() }
                } else AlertDialog.Builder(this)
                    .setMessage(t("A zenelista most nem érhető el.") + "\n" + valasz.hiba)
                    .setPositiveButton("OK", null).show()
            }
        }
    }

    /** A hírsáv tartalma: mely hírkategóriák jelenjenek meg (a kategóriák a szervertől, ha megvannak). */
    private fun hirsavValaszt() {
        // Uses the server's "hir_kat" object when Kezdo.adat has one, otherwise a local object
        // with four keys and labels.
        val kat = Kezdo.adat?.optJSONObject("hir_kat") ?: JSONObject()
            .put("video", t("A videoklub újdonságai"))
            .put("altalanos", t("Általános hírek"))
            .put("erdely", t("Erdélyi hírek"))
            .put("it", t("IT, technika"))
        // Keys are taken in the object's own iteration order, and the checkbox array lines up with
        // that order by index.
        val kulcsok = kat.keys().asSequence().toList()
        val valasz = BooleanArray(kulcsok.size) { i -> pr.getBoolean("hir-" + kulcsok[i], true) }
        AlertDialog.Builder(this)
            .setTitle(t("Hírsáv: mi jelenjen meg?"))
            .setMultiChoiceItems(kulcsok.map { t(kat.optString(it)) }.toTypedArray(), valasz) { _, i, ok -> valasz[i] = ok }
            .setPositiveButton(t("Kész")) { _, _ ->
                val be = pr.edit()
                // Saves "hir-<key>" for each offered key; a missing key is read as on by both this
                // dialog and the summary.
                kulcsok.forEachIndexed { i, k -> be.putBoolean("hir-$k", valasz[i]) }
                be.apply(); rajzol()
            }.setNegativeButton(t("Mégse"), null).show()
    }

    /** Helység választó: automatikus vagy kézi (szerveren keresel a helységre). */
    private fun helyValaszt() {
        val lista = listOf(t("Automatikus (az internetkapcsolat helye)"), t("Kézi: keresés név szerint…"))
        // Preselects the automatic entry only when no manual name is stored; otherwise nothing is
        // checked.
        valaszt(t("Helység az időjáráshoz"), lista,
            if (pr.getString("hely_nev", null) == null) 0 else -1) { i ->
            if (i == 0) {
                // Removes the name and both coordinates together, so the summary and Kezdo.frissit
                // fall back to automatic.
                pr.edit().remove("hely_nev").remove("hely_lat").remove("hely_lon").apply()
                Kezdo.frissit(this, true); rajzol()
            } else helyKeres()
        }
    }

    /**
     * Query dialog; both the Search button and the keyboard search action hand the trimmed text to
     * helyTalalat.
     */
    private fun helyKeres() {
        val mezo = EditText(this).apply {
            hint = t("pl. Gyergyószentmiklós")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            imeOptions = EditorInfo.IME_ACTION_SEARCH; setSingleLine() }
        val dlg = AlertDialog.Builder(this).setTitle(t("Helység keresése"))
            .setView(FrameLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(mezo) })
            .setPositiveButton(t("Keresés")) { _, _ -> helyTalalat(mezo.text.toString().trim()) }
            .setNegativeButton(t("Mégse"), null).create()
        // Only the search action closes the dialog and searches; the listener still returns true
        // for every other action.
        mezo.setOnEditorActionListener { _, id, _ -> if (id == EditorInfo.IME_ACTION_SEARCH) {
            dlg.dismiss(); helyTalalat(mezo.text.toString().trim()) }; true }
        dlg.show(); mezo.requestFocus()
    }

    private fun helyTalalat(q: String) {
        // Queries shorter than two characters are dropped without any message.
        if (q.length < 2) return
        halo.execute {
            // The query is URL-encoded as UTF-8 so spaces and accented letters survive in the
            // query string.
            val valasz = Api.hiv("/api/eszkoz/helyseg?q=" + URLEncoder.encode(q, "UTF-8"))
            handler.post {
                if (isFinishing || isDestroyed) return@post
                val tomb = valasz.tomb
                // An error reply shows valasz.hiba; a successful but empty reply shows a "no such
                // place" message with the query instead.
                if (!valasz.ok || tomb == null || tomb.length() == 0) {
                    AlertDialog.Builder(this).setMessage(
                        if (valasz.ok) String.format(t("Nincs ilyen helység: %s"), q) else valasz.hiba)
                        .setPositiveButton("OK", null).show(); return@post }
                // Matches are listed by their "teljes" text, with nothing preselected.
                val talalatok = (0 until tomb.length()).map { tomb.getJSONObject(it) }
                valaszt(t("Melyik?"), talalatok.map { it.optString("teljes") }, -1) { i ->
                    val h = talalatok[i]
                    // Saves the short "nev" and the coordinates as floats, then Kezdo.frissit runs
                    // with true and the rows are redrawn so the new place appears.
                    pr.edit().putString("hely_nev", h.optString("nev"))
                        .putFloat("hely_lat", h.optDouble("lat").toFloat())
                        .putFloat("hely_lon", h.optDouble("lon").toFloat()).apply()
                    Kezdo.frissit(this, true); rajzol()
                }
            }
        }
    }

}
