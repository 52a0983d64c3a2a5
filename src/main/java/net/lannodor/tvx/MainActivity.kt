/*
 * Runs the main screen: a status check through Api.en() on a single-thread executor decides
 * between the activation-code panel, an error panel with timed retries, a handoff to
 * TelefonActivity on phones, or the home screen with menu cards, clock, weather, news ticker and
 * rotating widgets. Every network result is posted back to the main-thread handler and dropped
 * unless the activity is still running and no onPause has happened since the request was made
 * (futo and futas). allapot records which panel is shown and gates redraws. All timers (status
 * polling, the clock, widget rotation, the exit prompt) live on the same handler, so onPause stops
 * them all at once and onResume starts a fresh check. A "who is watching" overlay and a hold-Back
 * exit dialog sit on top of the home screen.
 */
package net.lannodor.tvx

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.util.concurrent.Executors

import org.json.JSONObject

class MainActivity : AlapActivity() {
    /**
     * Every UI update and every delayed retry or timer goes through this main-looper handler,
     * which is what lets onPause cancel all of them with a single
     * removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so network calls run one at a time in the order they were submitted; it is
     * shut down in onDestroy.
     */
    private val halo = Executors.newSingleThreadExecutor()
    /**
     * True only between onResume and onPause; posted results are ignored while it is false.
     */
    private var futo = false
    private var futas = 0     // raised by onPause: answers to requests made before it are stale
    /**
     * Holds "", "hiba", "aktivalas" or "kezdo"; set by hiba, aktivalas and showHome, and read to
     * skip redundant rebuilds and to gate the clock.
     */
    private var allapot = ""
    /**
     * The last active status response; BongeszoActivity receives it and the home screen is redrawn
     * from it after a profile is chosen.
     */
    private var responseJson: JSONObject? = null
    /**
     * Read from "lejar" and compared against the current time divided by 1000, so it is treated as
     * epoch seconds.
     */
    private var kodLejar = 0L
    private var olvasatlan = 0
    private var kiNeziReteg: View? = null
    /**
     * Comma-joined keys of the menu that was last built; clearing it forces the next showHome to
     * rebuild the cards.
     */
    private var menuKulcsok = ""
    private val prefs get() = getSharedPreferences("tvx", MODE_PRIVATE)

    /**
     * Reposts itself every 5 s for as long as the handler is not cleared; rajzolOra itself does
     * nothing outside the home state.
     */
    private val oraFrissito = object : Runnable {
        override fun run() {
            rajzolOra()
            handler.postDelayed(this, 5_000)
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_main)
        alapBeallit(findViewById(R.id.uzenet_reteg))
        // b is null only on a fresh start, not on recreation after a configuration change, so only
        // a fresh start makes showHome ask again who is watching.
        if (b == null) Profil.valasztva = false
        findViewById<TextView>(R.id.udv).apply {
            isFocusable = true; isClickable = true
            setPadding(dp(12), dp(4), dp(12), dp(4))
            background = Tema.kartya(this@MainActivity, 14f)
            setOnClickListener { profilNezi() }
        }
        // Set false here and on the activation panel, and true on the error and home panels.
        piheno.engedve = false
    }

    override fun onResume() {
        // menuKulcsok is cleared so the first active response after resuming rebuilds the menu,
        // even when the keys are unchanged.
        super.onResume(); futo = true; menuKulcsok = ""; ellenoriz(); handler.post(oraFrissito)
        Kezdo.figyel(kezdoFigyelo)
    }

    /**
     * Incrementing futas marks every in-flight request as stale. Clearing the handler stops
     * polling, the clock, widget rotation and a pending exit prompt. Emptying widgetLista makes
     * the next widgetek call see a changed list, and only that path re-posts the rotation timer
     * that was just removed.
     */
    override fun onPause() { super.onPause(); futo = false; futas++; kilepKered = false; handler.removeCallbacksAndMessages(null); widgetLista = emptyList() ; Kezdo.elenged(kezdoFigyelo) }

    override fun onDestroy() { super.onDestroy(); halo.shutdown() }

    /**
     * Shows exactly one of the four panels; an id outside the list hides all four.
     */
    private fun lat(id: Int) {
        for (x in listOf(R.id.tolt, R.id.aktivalas, R.id.hiba, R.id.kezdo))
            findViewById<View>(x).visibility = if (x == id) View.VISIBLE else View.GONE
    }

    /**
     * Truncates to Int; for example, 12 dp at density 1.5 gives 18 px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun ellenoriz() {
        // futas is captured before the request, so the posted result can tell whether an onPause
        // happened in between.
        val f = futas
        halo.execute {
            val v = Api.en()
            handler.post {
                // Results of a check made before the last onPause are dropped, even once resumed.
                // onPause has already cleared the handler, so acting on them would restart polling
                // loops and touch a paused screen. onResume starts a fresh check instead.
                if (!futo || f != futas) return@post
                // Branch order matters. A 401 goes to activation whatever ok says, and the phone
                // check comes before the normal active case so that phones never build this home
                // screen.
                when {
                    v.kod == 401 -> aktivalas()
                    v.ok && v.json?.optString("allapot") == "aktiv" && Felulet.telefon(this) -> {
                        halo.execute { Api.hibaJelzes(this) }
                        // The full response JSON goes along as the "en" extra, and the activity
                        // closes without a transition animation.
                        startActivity(Intent(this, TelefonActivity::class.java).putExtra("en", v.json.toString()))
                        finish(); overridePendingTransition(0, 0)
                    }
                    v.ok && v.json?.optString("allapot") == "aktiv" -> {
                        val en = v.json!!
                        responseJson = en; Kezdo.en = en
                        olvasatlan = en.optInt("olvasatlan")
                        jelveny()
                        // org.json's optString yields the literal "null" for a JSON null, so that
                        // case is mapped to an empty warning.
                        findViewById<TextView>(R.id.figyelmeztetes).text =
                            en.optString("figyelmeztetes").let { if (it == "null") null else it } ?: ""
                        Frissites.ellenoriz(this)
                        Frissites.jelzett(this, en.optInt("app_verzio"))
                        halo.execute { Api.hibaJelzes(this) }
                        // Each active response schedules exactly one follow-up check, giving a
                        // 60-second polling loop.
                        handler.postDelayed({ ellenoriz() }, 60_000)
                        uz.mutat(en.optJSONArray("uzenetek"))
                        showHome(en)
                    }
                    // A reply that arrives but is not active shows the server's message, or a
                    // default, and polls again in 60 s; failed requests in the else branch retry
                    // sooner, after 10 s.
                    v.ok -> {
                        hiba(v.json?.optString("uzenet")?.ifEmpty { null } ?: t("Most nem elérhető."),
                            t("Az állapotot percenként újra ellenőrizzük."))
                        uz.mutat(v.json?.optJSONArray("uzenetek"))
                        handler.postDelayed({ ellenoriz() }, 60_000)
                    }
                    else -> { hiba(t("A szolgáltatás most nem érhető el."), v.hiba + t(" – pár másodperc múlva újrapróbáljuk.")); handler.postDelayed({ ellenoriz() }, 10_000) }
                }
            }
        }
    }

    /**
     * Switches to the error panel and sets the headline and the detail line.
     */
    private fun hiba(sz: String, info: String) { allapot = "hiba"; lat(R.id.hiba); piheno.engedve = true; findViewById<TextView>(R.id.hiba_szoveg).text = sz; findViewById<TextView>(R.id.hiba_info).text = info }

    private fun aktivalas() {
        // Keeps the current code while at least 30 s of it remain. With kodLejar 1000, the code is
        // reused up to second 970 and a new one is requested from second 971 on.
        if (allapot == "aktivalas" && System.currentTimeMillis() / 1000 <= kodLejar - 30) {
            handler.postDelayed({ ellenoriz() }, 5_000); return
        }
        val f = futas
        halo.execute {
            val v = Api.kodKer()
            handler.post {
                if (!futo || f != futas) return@post
                val j = v.json
                // A failed code request shows the error panel and retries the whole status check
                // in 10 s.
                if (!v.ok || j == null) { hiba(t("Nem sikerült aktiváló kódot kérni."), v.hiba); handler.postDelayed({ ellenoriz() }, 10_000); return@post }
                // The server already reports the device as active, so the status check runs again
                // to load the full state.
                if (j.optString("allapot") == "aktiv") { ellenoriz(); return@post }
                val kod = j.optString("kod")
                kodLejar = j.optLong("lejar")
                allapot = "aktivalas"; lat(R.id.aktivalas); piheno.engedve = false
                findViewById<TextView>(R.id.kod).apply {
                    // Inserts a dash after the third character: "123456" becomes "123-456", and a
                    // two-character code "12" becomes "12-".
                    text = kod.take(3) + "-" + kod.drop(3)
                    if (Felulet.telefon(this@MainActivity)) { setTextSize(TypedValue.COMPLEX_UNIT_SP, 54f); maxLines = 1 }
                }
                if (Felulet.telefon(this)) findViewById<View>(R.id.aktivalas).setPadding(dp(20), dp(20), dp(20), dp(20))
                findViewById<TextView>(R.id.kod_info).text =
                    String.format(t("Hívja a szolgáltatót, és mondja be ezt a kódot.\nA kód 15 percig érvényes, utána újat kérünk.\nEszköz: %s"), Api.modell)
                // Polls every 5 s; while still unactivated each poll comes back here through the
                // 401 branch and reuses the same code until it nears expiry.
                handler.postDelayed({ ellenoriz() }, 5_000)
            }
        }
    }

    // --- kezdőkép -----------------------------------------------------------

    private var kilepKered = false

    private fun showHome(j: JSONObject) {
        Kezdo.frissit(this)
        val items = menuElemek(j)
        val kulcsok = items.joinToString(",") { it.first }
        // While home is shown with the same menu keys, the 60-second poll does not tear the cards
        // down and re-request focus under the user.
        if (allapot == "kezdo" && kulcsok == menuKulcsok) return
        allapot = "kezdo"; lat(R.id.kezdo); piheno.engedve = true; rajzolOra(); profilKiir()
        // Ha vannak családtagok és még nincs kiválasztva senki, megkérdezi, ki nézi.
        if (Profil.tagok(this).isNotEmpty() && !Profil.valasztva) profilNezi()
        menuKulcsok = kulcsok
        // The menu is rebuilt from scratch: one card per item, each given an equal width share
        // through weight 1.
        val menu = findViewById<LinearLayout>(R.id.menu); menu.removeAllViews()
        for ((kulcs, ikon, szoveg) in items) {
            val kartya = FrameLayout(this).apply {
                // The key tag is what jelveny and the focus restore below use to find cards.
                tag = kulcs
                background = Tema.kartya(context, 14f)
                isFocusable = true; isClickable = true
                layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { setMargins(dp(8), 0, dp(8), 0) }
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                    addView(TextView(context).apply { text = ikon; setTextSize(TypedValue.COMPLEX_UNIT_SP, 38f); gravity = Gravity.CENTER })
                    addView(TextView(context).apply { text = szoveg; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f); gravity = Gravity.CENTER; setTypeface(typeface, android.graphics.Typeface.BOLD) })
                }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // Only the info card gets the unread badge, and it starts hidden until jelveny
                // fills it in.
                if (kulcs == "info") addView(TextView(context).apply {
                    tag = "jelveny"; visibility = View.GONE; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                    setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                    background = android.graphics.drawable.GradientDrawable().apply { shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(Color.parseColor("#FFE5484D")); setStroke(dp(2), Color.WHITE) }
                }, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.END or Gravity.TOP).apply { setMargins(0, dp(8), dp(10), 0) })
                setOnFocusChangeListener { v, f ->
                    v.animate().scaleX(if (f) 1.07f else 1f).scaleY(if (f) 1.07f else 1f).setDuration(150).start()
                    // The focused card's key is saved in prefs under "menu" so focus can return to
                    // it after a rebuild or restart.
                    if (f) prefs.edit().putString("menu", kulcs).apply()
                }
                setOnClickListener { menuNyit(kulcs) }
            }
            menu.addView(kartya)
        }
        // After the badge is updated, focus goes to the saved card, or to the first card when the
        // saved key is no longer in the menu.
        jelveny()
        ((0 until menu.childCount).map { menu.getChildAt(it) }.firstOrNull { it.tag == prefs.getString("menu", null) } ?: menu.getChildAt(0))?.requestFocus()
    }

    /**
     * Does nothing while no info card exists. The badge is hidden at 0, shows 1 to 9 as digits,
     * and shows "9+" above 9 (12 becomes "9+").
     */
    private fun jelveny() {
        val menu = findViewById<LinearLayout>(R.id.menu)
        ((0 until menu.childCount).map { menu.getChildAt(it) }.firstOrNull { it.tag == "info" })
            ?.findViewWithTag<TextView>("jelveny")?.apply {
            text = if (olvasatlan > 9) "9+" else olvasatlan.toString(); visibility = if (olvasatlan > 0) View.VISIBLE else View.GONE
        }
    }

    // --- widgetek: időjárás ↔ névnap ↔ felkerült filmek ↔ hírek (bekapcsolhatók) ---

    private var widgetLista = listOf<String>()
    /**
     * Position of the shown widget in widgetLista; widgetMutat clamps it before use.
     */
    private var widgetIndex = 0
    /**
     * Key of the widget currently on screen, or "" when none is shown.
     */
    private var widgetMost = ""
    /**
     * Poster base URL; imageTime holds the millisecond time it was fetched.
     */
    private var kepAlap = ""
    private var imageTime = 0L

    private val widgetValto = object : Runnable {
        override fun run() {
            // Advances with wraparound: with three widgets, index 2 goes to 0. With one or zero
            // widgets it only reschedules itself.
            if (widgetLista.size > 1) { widgetIndex = (widgetIndex + 1) % widgetLista.size; widgetMutat(true) }
            handler.postDelayed(this, Widget.ido(this@MainActivity) * 1000L)
        }
    }

    // a kezdőlap adatainak változásakor újrarajzol
    private val kezdoFigyelo = { drawHome() }

    private fun widgetek() {
        val a = Kezdo.adat
        // Widget.KULCSOK order is kept, and a key is included only when it is switched on and
        // Kezdo.adat holds data for it; unknown keys are never included.
        val lista = Widget.KULCSOK.map { it.first }.filter { Widget.be(this, it) && when (it) {
            "idojaras" -> a != null
            "filmek"   -> (a?.optJSONArray("ujfilmek")?.length() ?: 0) > 0
            "nevnap"   -> (a?.optJSONObject("nevnap")?.length() ?: 0) > 0
            "hirek"    -> hirLista(a).isNotEmpty()
            else       -> false
        } }
        // On a change, the index follows the widget already on screen (0 if it is gone), and the
        // rotation timer restarts so the full interval counts from now.
        if (lista != widgetLista) {
            widgetLista = lista
            widgetIndex = lista.indexOf(widgetMost).coerceAtLeast(0)
            handler.removeCallbacks(widgetValto)
            if (lista.size > 1) handler.postDelayed(widgetValto, Widget.ido(this) * 1000L)
        }
        // a poszterek alap-URL-jét negyedóránként kérjük le újra
        if ("filmek" in lista && (kepAlap.isEmpty() || System.currentTimeMillis() - imageTime > 15 * 60_000)) {
            // Fetched when films are shown and the URL is missing or older than 15 minutes. On
            // success the film widget is redrawn only if it is on screen; on failure kepAlap stays
            // as it was and a later widgetek call asks again.
            halo.execute { val r = Api.hiv("/api/eszkoz/bongesz"); if (r.ok) handler.post {
                kepAlap = r.json!!.optString("alap"); imageTime = System.currentTimeMillis()
                if (widgetMost == "filmek") widgetMutat(false) } }
        }
        // Draws the current widget immediately, without the fade.
        widgetMutat(false)
    }

    private fun hirLista(a: JSONObject?): List<String> {
        // Leaves out items of category "video" and items with empty text, and keeps at most 6.
        val h = a?.optJSONArray("hirek") ?: return emptyList()
        // a videós hírek kimaradnak
        return (0 until h.length()).map { h.getJSONObject(it) }
            .filter { it.optString("kat") != "video" }.map { it.optString("szoveg") }
            .filter { it.isNotEmpty() }.take(6)
    }

    private fun widgetMutat(atmenet: Boolean) {
        val idoja = findViewById<View>(R.id.idojaras)
        val mas = findViewById<LinearLayout>(R.id.widget_mas)
        val jelzo = findViewById<TextView>(R.id.widget_jelzo)
        // With no widgets, both containers are hidden and the dot indicator is cleared.
        if (widgetLista.isEmpty()) {
            idoja.visibility = View.GONE; mas.visibility = View.GONE; jelzo.text = ""; widgetMost = ""; return
        }
        // The clamp covers an index left over from a longer list.
        val mutat = widgetLista[widgetIndex.coerceIn(0, widgetLista.size - 1)]
        // Dots only appear for two or more widgets; for example, three widgets at index 1 give "○
        // ● ○".
        jelzo.text = if (widgetLista.size > 1) widgetLista.indices.joinToString(" ") { if (it == widgetIndex) "●" else "○" } else ""

        // The non-weather container is emptied and refilled on every switch, because name days,
        // films and news all share it.
        fun valts() {
            widgetMost = mutat
            if (mutat == "idojaras") { idoja.visibility = View.VISIBLE; mas.visibility = View.GONE }
            else { mas.removeAllViews()
                when (mutat) { "nevnap" -> nevnapWidget(mas); "filmek" -> filmWidget(mas); else -> hirWidget(mas) }
                idoja.visibility = View.GONE; mas.visibility = View.VISIBLE }
        }
        // Without a transition the switch happens at once.
        if (!atmenet) { valts(); return }

        // a régi widget elhalványul, majd az új előtűnik
        val regi = (if (widgetMost == "idojaras") idoja else mas)
        // regi is chosen from widgetMost before valts changes it. When the target is the other
        // container, regi's alpha is reset to 1 so it is visible the next time it is shown; when
        // both widgets use the shared container, the same view fades out and back in.
        regi.animate().alpha(0f).setDuration(450).withEndAction {
            valts()
            val cel = if (mutat == "idojaras") idoja else mas
            if (cel != regi) regi.alpha = 1f
            cel.alpha = 0f
            cel.animate().alpha(1f).setDuration(450).start()
        }.start()
    }

    /** Widget címsora. */
    private fun kartyaCim(sz: String) = TextView(this).apply {
        // Shared heading style for the three non-weather widgets.
        text = sz; setTextColor(0xFFE2E8F0.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        gravity = Gravity.CENTER; setShadowLayer(6f, 0f, 2f, Color.BLACK)
        setPadding(0, 0, 0, dp(8))
    }

    private fun nevnapWidget(d: LinearLayout) {
        // Returns without adding anything when there is no name-day data.
        val nap = Kezdo.adat?.optJSONObject("nevnap") ?: return
        val c = java.util.Calendar.getInstance()
        d.addView(kartyaCim("🎂  ${t("Névnapok")}"))
        // Covers today and the next two days, looked up by "yyyy-MM-dd" keys. The calendar moves
        // forward before any empty day is skipped, so skipping never shifts the later dates.
        repeat(3) { i ->
            val datum = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(c.time); val n = nap.optJSONArray(datum); c.add(java.util.Calendar.DAY_OF_MONTH, 1)
            // Today shows up to 6 names and the later days up to 4; a missing array gives length 0
            // and an empty range, so n!! is never reached.
            val nevek = (0 until (if (i == 0) 6 else 4).coerceAtMost(n?.length() ?: 0)).map { n!!.getString(it) }
            if (nevek.isEmpty()) return@repeat
            d.addView(TextView(this@MainActivity).apply {
                val dnev = Kezdo.napNev(i, datum).first
                text = android.text.SpannableStringBuilder().apply {
                    // Only the names part, from offset a to the end, gets the accent color.
                    append("$dnev:  "); val a = length; append(nevek.joinToString(", "))
                    setSpan(android.text.style.ForegroundColorSpan(0xFFF0B429.toInt()), a, length, 0)
                }
                setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, if (i == 0) 32f else 21f)
                gravity = Gravity.CENTER; setShadowLayer(8f, 0f, 2f, Color.BLACK)
                setPadding(0, dp(if (i == 0) 0 else 8), 0, 0)
                if (i == 0) setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
        }
    }

    /** Az újonnan felkerült filmek csíkja: poszter, cím, és hogy mikor került fel. */
    private fun filmWidget(d: LinearLayout) {
        // At most 8 films are shown; with no "ujfilmek" array nothing is added.
        val lista = Kezdo.adat?.optJSONArray("ujfilmek") ?: return
        d.addView(kartyaCim("🎬  ${t("Új a videoklubban")}"))
        val csik = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL
        }
        for (i in 0 until minOf(8, lista.length())) {
            val j = lista.getJSONObject(i)
            csik.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(dp(112), WRAP_CONTENT).apply { setMargins(dp(8), 0, dp(8), 0) }
                val poszter = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = android.graphics.drawable.GradientDrawable().apply { setColor(0x78000000); cornerRadius = dp(8).toFloat() }
                    clipToOutline = true
                }
                addView(poszter, LinearLayout.LayoutParams(dp(84), dp(120)))
                // A URL is passed only when the film has a cover (borito == 1) and the base URL is
                // known; otherwise null is passed together with a Betujel made from the title.
                Kep.betolt(poszter,
                    if (j.optInt("borito") == 1 && kepAlap.isNotEmpty()) "$kepAlap/film/${j.optInt("id")}/poster.jpg" else null,
                    180, Betujel(j.optString("cim")))
                addView(TextView(context).apply {
                    text = j.optString("cim"); setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END; gravity = Gravity.CENTER
                    setShadowLayer(6f, 0f, 2f, Color.BLACK); setPadding(0, dp(4), 0, 0)
                })
                addView(TextView(context).apply {
                    // An empty line is shown when Folyt.mikor returns null.
                    text = Folyt.mikor(j.optString("felkerult")) ?: ""
                    setTextColor(0xFFF0B429.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); gravity = Gravity.CENTER
                })
            })
        }
        d.addView(csik)
    }

    private fun hirWidget(d: LinearLayout) {
        d.addView(kartyaCim("📰  ${t("Hírek")}"))
        // One ellipsized line per item from hirLista, so the same filtering and 6-item cap apply
        // as when choosing widgets.
        for (h in hirLista(Kezdo.adat)) d.addView(TextView(this).apply { text = "•  $h"
            setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f); maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            setShadowLayer(6f, 0f, 2f, Color.BLACK); setPadding(dp(40), dp(4), dp(40), dp(4)) },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
    }

    // --- Ki nézi? -----------------------------------------------------------

    private fun profilKiir() {
        val a = Profil.akt(this)
        // The name label is hidden when no profile is active.
        findViewById<TextView>(R.id.udv).apply { text = if (a == null) "" else "👤  ${a.nev}"; visibility = if (a == null) View.GONE else View.VISIBLE }
    }

    private fun profilNezi() {
        val tagok = Profil.tagok(this)
        // Does nothing without family members, or when the overlay is already open.
        if (tagok.isEmpty() || kiNeziReteg != null) return
        val gyok = findViewById<FrameLayout>(android.R.id.content)
        val mogott = findViewById<ViewGroup>(R.id.kezdo)
        // Blocks focus inside the home panel so D-pad navigation stays on the overlay; the setting
        // is restored when a profile is picked.
        mogott.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        fun kartya(tag: Profil.Tag) = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = Tema.kartya(context, 18f); isFocusable = true; isClickable = true
            setPadding(dp(24), dp(20), dp(24), dp(18))
            layoutParams = LinearLayout.LayoutParams(dp(190), WRAP_CONTENT).apply { setMargins(dp(12), 0, dp(12), 0) }
            setOnFocusChangeListener { v, f -> v.animate().scaleX(if (f) 1.08f else 1f).scaleY(if (f) 1.08f else 1f).setDuration(150).start() }
            addView(TextView(context).apply {
                // The avatar shows the first letter of the name in upper case, on a circle colored
                // by Betujel.szin.
                text = tag.nev.take(1).uppercase(); gravity = Gravity.CENTER
                setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 44f); setTypeface(typeface, android.graphics.Typeface.BOLD)
                background = android.graphics.drawable.GradientDrawable().apply { shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(Betujel.szin(tag.nev)) }
            }, LinearLayout.LayoutParams(dp(110), dp(110)))
            addView(TextView(context).apply {
                text = tag.nev; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                maxLines = 1; setPadding(0, dp(12), 0, 0)
            })
            setOnClickListener {
                // After a profile is chosen, the overlay is removed, focus is released back to the
                // home panel, and menuKulcsok is cleared so showHome rebuilds the menu before
                // focus goes to the first card.
                Profil.valaszt(this@MainActivity, tag.id)
                gyok.removeView(kiNeziReteg); kiNeziReteg = null
                mogott.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                profilKiir(); menuKulcsok = ""; responseJson?.let { showHome(it) }
                (this@MainActivity.findViewById<LinearLayout>(R.id.menu).getChildAt(0))?.requestFocus()
            }
        }
        var elso: View? = null
        val utolso = Profil.aktId(this)
        val sor = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        for (tag in tagok) {
            val k = kartya(tag)
            // Initial focus goes to the card of the last active profile, or to the first card when
            // there is no match.
            if (tag.id == utolso || elso == null) elso = k
            sor.addView(k)
        }
        val reteg = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            // Being clickable makes the overlay absorb taps, so they do not reach the views behind
            // it.
            setBackgroundColor(0xF5080C12.toInt()); isClickable = true
            addView(TextView(context).apply { text = t("Ki nézi?"); setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f); setTypeface(typeface, android.graphics.Typeface.BOLD)
                gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(34)) })
            addView(HorizontalScrollView(context).apply { isFillViewport = false; addView(sor) }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(TextView(context).apply { text = t("Mindenkinek külön a folytatás, a nézettek és a kedvencek. Családtagok: Beállítások → Családtagok")
                setTextColor(0xFF94A3B8.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); gravity = Gravity.CENTER
                setPadding(dp(40), dp(34), dp(40), 0) })
        }
        gyok.addView(reteg, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); kiNeziReteg = reteg
        // Posted so that focus is requested after the overlay has been laid out.
        reteg.post { elso?.requestFocus() }
    }

    // --- navigáció ----------------------------------------------------------

    override fun gomb(e: KeyEvent): Boolean {
        // Only Back is consumed here; any other key returns false.
        if (e.keyCode == KeyEvent.KEYCODE_BACK) {
            if (e.action == KeyEvent.ACTION_DOWN) {
                // The first press arms the prompt for 700 ms later. While the key is held, a long
                // press or the third repeat shows the prompt at once.
                if (e.repeatCount == 0) { kiloves = false; kilepKered = true; handler.removeCallbacks(kilepKerdes); handler.postDelayed(kilepKerdes, 700) }
                else if (kilepKered && (e.isLongPress || e.repeatCount >= 3)) { handler.removeCallbacks(kilepKerdes); kilepKerdes.run() }
            } else if (e.action == KeyEvent.ACTION_UP && kilepKered) {
                // Releasing before the prompt appears cancels it and shows a hint instead.
                kilepKered = false; handler.removeCallbacks(kilepKerdes)
                Toast.makeText(this, t("Kilépés: tartsd nyomva a Vissza gombot"), Toast.LENGTH_SHORT).show()
            }
            return true
        }
        return false
    }

    private val kilepKerdes = Runnable {
        // kiloves makes the dialog swallow the Back events of the press that is still held, until
        // its key-up, so the dialog is not dismissed at once.
        kilepKered = false; kiloves = true
        AlertDialog.Builder(this).setMessage(t("Ki szeretnél lépni a TVX-ből?"))
            .setPositiveButton(t("Igen")) { _, _ -> finishAffinity() }.setNegativeButton(t("Nem"), null)
            .create().apply { setOnKeyListener { _, kod, ev -> if (kod == KeyEvent.KEYCODE_BACK && kiloves) { if (ev.action == KeyEvent.ACTION_UP) kiloves = false; true } else false } ; show()
                getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
    }
    private var kiloves = false   // a még nyomva tartott Vissza gombot ne vegye át azonnal az ablak

    private fun menuNyit(k: String) {
        // Settings and info open their own screens; every other key opens BongeszoActivity with
        // the key as "mod" and the latest response, or "{}" when there is none.
        if (k == "beallitasok") { startActivity(Intent(this, BeallitasokActivity::class.java)); return }
        if (k == "info") { startActivity(Intent(this, InfoActivity::class.java)); return }
        val i = Intent(this, BongeszoActivity::class.java).putExtra("mod", k)
        i.putExtra("en", responseJson?.toString() ?: "{}")
        startActivity(i)
    }

    private fun rajzolOra() {
        // Runs only while the home panel is shown.
        if (allapot != "kezdo") return
        findViewById<TextView>(R.id.ora).text = Kezdo.ora()
        findViewById<TextView>(R.id.datum).text = Kezdo.datum()
    }

    // --- kezdőlap: idő, előrejelzés, névnap, hírszalag ----------------------

    /** Az adat szerint állítja a kezdőlap óráját, hírszalagját, időjáráskártyáját és widgetjeit. */
    private fun drawHome() {
        rajzolOra()
        val a = Kezdo.adat
        // The separate name-day view is always hidden here; name days appear only as a widget.
        findViewById<View>(R.id.nevnap).visibility = View.GONE

        val hirek = a?.optJSONArray("hirek")
        // The ticker is controlled by the "hirsav" pref (on by default) and by "hir-<kat>" per
        // category, where an item without kat is looked up as "video" yet still gets the 📰 prefix.
        // Each prefix is three characters, so length > 3 drops items with empty text.
        val szoveg = if (prefs.getBoolean("hirsav", true) && hirek != null)
            (0 until hirek.length()).map { hirek.getJSONObject(it) }
                .filter { prefs.getBoolean("hir-" + it.optString("kat", "video"), true) }
                .map { h -> (when (h.optString("kat")) { "it" -> "💻 "; "video" -> "🎬 "; else -> "📰 " }) + h.optString("szoveg") }
                .filter { it.length > 3 }
        else emptyList()
        findViewById<Hirsav>(R.id.hirsav).beallit(szoveg)
        // Draws the weather first; widgetek then decides which widget is shown and starts the
        // rotation.
        idojarasRajzol(a)
        widgetek()
    }

    private fun idojarasRajzol(a: JSONObject?) {
        val j = a?.optJSONObject("idojaras")
        // A missing, empty or "null" location counts as unknown.
        val hely = a?.optString("hely")?.takeIf { it.length > 0 && it != "null" }
        findViewById<View>(R.id.most).visibility = if (j != null) View.VISIBLE else View.GONE
        val napok = findViewById<LinearLayout>(R.id.napok); napok.removeAllViews()
        // Without weather the detail rows stay hidden, and the location line says whether the data
        // or the location itself is missing.
        if (j == null) {
            findViewById<TextView>(R.id.hely).text = when {
                a == null -> ""
                hely == null -> t("A helység nem állapítható meg – válaszd ki: Beállítások → Helység")
                else -> String.format(t("%s – az időjárás most nem érhető el"), hely)
            }
            return
        }
        val most = j.optJSONObject("most")!!
        findViewById<TextView>(R.id.hely).text = "📍 ${hely ?: ""}"
        findViewById<TextView>(R.id.ikon).text = Kezdo.ikon(most.optInt("kod"), most.optBoolean("nappal", true))
        findViewById<TextView>(R.id.hom).text = "${most.optInt("hom")}°"
        findViewById<TextView>(R.id.leiras).text = Kezdo.leiras(most)
        // Humidity is listed only when "para" is present and not negative.
        findViewById<TextView>(R.id.reszlet).text = listOfNotNull(
            String.format(t("hőérzet %d°"), most.optInt("erzet")),
            String.format(t("szél %d km/h"), most.optInt("szel")),
            most.optInt("para", -1).takeIf { it >= 0 }?.let { String.format(t("pára %d%%"), it) },
        ).joinToString(" · ")
        val n = j.optJSONArray("napok") ?: return
        // Shows up to 3 forecast days, fewer if the array is shorter.
        repeat(3.coerceAtMost(n.length())) { i ->
            val nap = n.getJSONObject(i)
            val (hivo, reszlet) = Kezdo.napNev(i, nap.optString("datum"))
            napok.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                background = android.graphics.drawable.GradientDrawable().apply { setColor(0x5A000000); cornerRadius = dp(12).toFloat() }
                setPadding(dp(18), dp(8), dp(18), dp(8))
                layoutParams = LinearLayout.LayoutParams(dp(230), WRAP_CONTENT).apply { setMargins(dp(8), 0, dp(8), 0) }
                // ha a két név azonos, csak egyszer írjuk ki
                addView(TextView(context).apply { text = if (hivo.equals(reszlet, true)) hivo else "$hivo · $reszlet"; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); setTypeface(typeface, android.graphics.Typeface.BOLD); maxLines = 1 })
                addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(context).apply { text = Kezdo.ikon(nap.optInt("kod")); setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f) })
                    addView(TextView(context).apply { text = "${nap.optInt("max")}° / ${nap.optInt("min")}°"; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f); setPadding(dp(10), 0, 0, 0) })
                })
                // Rain chance is shown only when it is above 0, and an empty description is left
                // out.
                addView(TextView(context).apply { text = listOfNotNull(Kezdo.leiras(nap).takeIf { it.isNotEmpty() }, nap.optInt("csap", -1).takeIf { it > 0 }?.let { "💧 $it%" }).joinToString("  "); setTextColor(0xFFCBD5E1.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); maxLines = 1 })
            })
        }
    }

    companion object {
        /** A menü elemei (kulcs, ikon, felirat) a szolgáltatások szerint; a telefonos kezdőlap is ezt rajzolja. */
        fun menuElemek(j: JSONObject): List<Triple<String, String, String>> {
            // A missing "szolgaltatasok" array gives an empty set, which leaves only the two fixed
            // items.
            val szolg = j.optJSONArray("szolgaltatasok")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
            // Info and settings are always last. For example, services ["tv","radio"] give the
            // keys tv, radio, info, beallitasok, and "filmarchivum" maps to the key "video".
            return buildList {
                if ("tv" in szolg) add(Triple("tv", "📺", t("Csatornák")))
                if ("filmarchivum" in szolg) add(Triple("video", "🎬", t("Videoklub")))
                if ("radio" in szolg) add(Triple("radio", "📻", t("Rádiók")))
                add(Triple("info", "ℹ️", t("Info")))
                add(Triple("beallitasok", "⚙️", t("Beállítások")))
            }
        }
    }
}
