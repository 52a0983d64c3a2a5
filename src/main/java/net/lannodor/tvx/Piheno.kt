/*
 * Shows a full-screen overlay on the activity's decorView after a period of inactivity, and takes
 * it away on user activity. The waiting time comes from the "piheno_perc" preference in minutes,
 * and 0 turns the feature off. mozdult restarts the wait and hides the overlay, and leall cancels
 * everything. While the overlay is shown, three things keep it current: frissito redraws it every
 * second from Kezdo data, figyelo redraws it when Kezdo notifies, and mozgato moves the text box
 * every 30 seconds. All runnables share one main-looper handler, so overlay state is only touched
 * on the UI thread.
 */
package net.lannodor.tvx

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.random.Random

/**
 * Pihenő (screensaver): inaktivitás után tele képernyőt kap az óra, a dátum
 * és az időjárás, halványan úszkál. Mozgásra / gombra azonnal eltűnik.
 *
 * A fedőréteget az Activity decorView-jára tesszük rá.
 */
class Piheno(private val activity: Activity) {

    /**
     * removeCallbacks only cancels posts made with the same Runnable instance, so each timer is
     * kept in a field.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A non-null value is the single "visible" flag that lathato, rajzol, mozgat and elrejt test.
     */
    private var reteg: FrameLayout? = null
    /**
     * These views are assigned only in mutat; rajzol and mozgat bail out while reteg is null, so
     * they never read them uninitialised.
     */
    private lateinit var doboz: LinearLayout
    private lateinit var ora: TextView
    private lateinit var datum: TextView
    private lateinit var nevnap: TextView
    private lateinit var ido: TextView
    private var kezdve = 0L

    /**
     * Checks engedve and the preference again at fire time, because either may have changed since
     * the post.
     */
    private val indito = Runnable { if (engedve && perc() > 0) mutat() }
    private val frissito = object : Runnable {
        override fun run() { rajzol(); handler.postDelayed(this, 1000) }
    }
    private val mozgato = object : Runnable {
        override fun run() { mozgat(); handler.postDelayed(this, 30_000) }
    }
    /**
     * Kept as one instance so that Kezdo.elenged receives the same reference that was passed to
     * Kezdo.figyel.
     */
    private val figyelo: () -> Unit = { rajzol() }

    private val pr: SharedPreferences get() = activity.getSharedPreferences("tvx", Context.MODE_PRIVATE)
    /**
     * Read on every call, so a changed setting applies at the next re-arm; for example, 5 minutes
     * gives a 300,000 ms delay.
     */
    private fun perc() = pr.getInt("piheno_perc", 5)
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics
    ).toInt()

    /** Látható-e éppen? */
    val lathato get() = reteg != null

    /** Az engedélyezés állapota. */
    var engedve = true
        set(v) {
            // engedve starts as true, so assigning true again arms nothing; the first wait is
            // armed by mozdult.
            if (v == field) return
            field = v
            handler.removeCallbacks(indito)
            // Disabling only cancels the pending start and does not hide an overlay that is
            // already visible.
            if (v && perc() > 0) handler.postDelayed(indito, perc() * 60_000L)
        }

    /**
     * Felhasználói tevékenység: újraindítja a várakozást, és elrejti a pihenőt, ha látszott.
     * @return true, ha a pihenő éppen látszott (akkor a billentyűt is el kell nyelni)
     */
    fun mozdult(): Boolean {
        handler.removeCallbacks(indito)
        if (perc() > 0) handler.postDelayed(indito, perc() * 60_000L)
        // Restores the flag that rajzol clears after two hours of display.
        activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (reteg != null) { elrejt(); return true }
        return false
    }

    /** Leállít minden időzítést és elrejti a pihenőt. */
    fun leall() { handler.removeCallbacksAndMessages(null); elrejt() }

    private fun mutat() {
        // Prevents a second overlay from being stacked if the start fires while one is shown.
        if (reteg != null) return
        val root = activity.window.decorView as ViewGroup
        val fedo = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            alpha = 0f
        }
        // Halványított háttér a fedőréteg alján.
        fedo.addView(
            Hatter(activity).apply { halvany = 0.35f },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        ora = tv(96f, Color.WHITE, true)
        datum = tv(24f, Color.parseColor("#FFC9D1DA"))
        nevnap = tv(20f, Color.parseColor("#FFE7EAEE"))
        ido = tv(22f, Color.parseColor("#FFE7EAEE"))
        val sor = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ora); addView(datum)
            addView(nevnap, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) })
            addView(ido, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(18) })
        }
        doboz = sor
        fedo.addView(sor, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ))
        // Added as the last child of the decorView, so it draws above all activity content.
        root.addView(fedo, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        reteg = fedo
        kezdve = System.currentTimeMillis()
        // The overlay starts at alpha 0 and fades in over 1.2 s.
        fedo.animate().alpha(1f).setDuration(1200).start()   // lassú ráúszás
        Kezdo.figyel(figyelo)
        Kezdo.frissit(activity)
        handler.post(frissito)
        // A short delay gives layout a chance to measure; if widths are still 0, mozgat returns
        // and the box stays at the origin until mozgato fires.
        handler.postDelayed({ mozgat() }, 50)
        handler.postDelayed(mozgato, 30_000)
    }

    private fun tv(sp: Float, color: Int, bold: Boolean = false) = TextView(activity).apply {
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        gravity = Gravity.CENTER
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setShadowLayer(8f, 0f, 2f, Color.BLACK)
    }

    private fun elrejt() {
        // reteg is cleared first, so pending frissito or mozgat runs become no-ops; indito is left
        // posted, so the next wait survives hiding.
        val d = reteg ?: return
        reteg = null
        Kezdo.elenged(figyelo)
        handler.removeCallbacks(frissito)
        handler.removeCallbacks(mozgato)
        (d.parent as? ViewGroup)?.removeView(d)
    }

    private fun rajzol() {
        if (reteg == null) return
        ora.text = Kezdo.ora()
        datum.text = Kezdo.datum()
        nevnap.text = Kezdo.nevnapSzoveg()
        // GONE rather than an empty text, so no margin gap is left under the date.
        nevnap.visibility = if (nevnap.text.isEmpty()) View.GONE else View.VISIBLE
        val w = Kezdo.adat?.optJSONObject("idojaras")
        ido.text = if (w == null) "" else {
            val m = w.optJSONObject("most")!!
            val napok = w.optJSONArray("napok")
            val sor1 = "${Kezdo.ikon(m.optInt("kod"), m.optBoolean("nappal", true))} " +
                "${m.optInt("hom")}°  ${Kezdo.leiras(m)}"
            // Hozzátesszük a hely nevét is, ha van.
            val helyPrefix = Kezdo.adat?.optString("hely")?.takeIf { it.isNotEmpty() && it != "null" }
            val sor1Teljes = if (helyPrefix != null) "$helyPrefix  $sor1" else sor1
            // Uses forecast days at indices 1 and 2, skipping index 0: a length of 5 gives days 1
            // and 2, a length of 2 gives only day 1, and a null array gives an empty range.
            val sor2 = (1 until minOf(3, napok?.length() ?: 0)).joinToString("     ") {
                val n = napok!!.getJSONObject(it)
                val nap = Kezdo.napNev(it, n.optString("datum")).first
                "$nap: ${Kezdo.ikon(n.optInt("kod"))} ${n.optInt("max")}° / ${n.optInt("min")}°"
            }
            if (sor2.isNotEmpty()) "$sor1Teljes\n$sor2" else sor1Teljes
        }
        // 2 óra után engedjük aludni a képernyőt (a pihenő sem égeti feleslegesen).
        if (System.currentTimeMillis() - kezdve > 2 * 60 * 60 * 1000) {
            activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /** A doboz új véletlen helyzetet kap. */
    private fun mozgat() {
        val d = reteg ?: return
        if (d.width == 0) return
        if (doboz.width == 0) return
        // At least 1, because Random.nextInt(0, until) needs until > 0; for example, overlay 1920
        // and box 600 give x in 0..1319, and a box wider than the overlay gives x = 0.
        val xMax = kotlin.math.max(1, d.width - doboz.width)
        val yMax = kotlin.math.max(1, d.height - doboz.height)
        val x = Random.nextInt(0, xMax).toFloat()
        val y = Random.nextInt(0, yMax).toFloat()
        // lassú, szép ráúszás az új pozícióba
        doboz.animate().alpha(0f).setDuration(800).withEndAction {
            doboz.translationX = x; doboz.translationY = y
            doboz.animate().alpha(1f).setDuration(800).start()
        }.start()
    }
}
