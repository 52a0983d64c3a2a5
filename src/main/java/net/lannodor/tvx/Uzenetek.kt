/*
 * Queues urgent server messages from a JSON array, shows them one at a time on the overlay
 * FrameLayout, and reports display, acknowledgement or answer through Api on a single background
 * executor. mutat filters and enqueues messages, kovetkezo takes the next one and builds its view,
 * and bezar removes the view, sends the report and schedules the next message after 600 ms. gomb
 * routes remote-control keys to the visible message. The set of seen IDs lives in the companion,
 * so it is shared by every instance. A message shown once therefore does not reappear for the life
 * of the process.
 */
package net.lannodor.tvx

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Szerverről érkező sürgős üzenetek megjelenítése a rétegen.
 * Lejátszó módban csak a 'nagyon_surgos' szintűek jelennek meg. Kérdés esetén
 * igen/nem gombok, egyébként koppintás/OK nyugtáz. Az eszköz visszajelez a
 * szervernek (megjelent/nyugtazta/valasz).
 */
class Uzenetek(
    private val activity: Activity,
    private val reteg: FrameLayout,
    private val jatszo: Boolean = false,
) {
    /**
     * kerdes decides between yes/no buttons and a single tap or OK acknowledgement.
     */
    private data class Msg(val id: Int, val szint: String, val szoveg: String, val kerdes: Boolean)

    companion object {
        /**
         * IDs are added when a message is displayed, not when it is acknowledged, so a shown
         * message is never queued again.
         */
        private val latott = mutableSetOf<Int>()   // a folyamat indítása óta megjelent üzenetek
        /** Bezárás után, a szerverhívás végeztével hívódik a fő szálon. */
        var valtozott: (() -> Unit)? = null
    }

    private val handler = Handler(Looper.getMainLooper())
    private val halo = Executors.newSingleThreadExecutor()   // hálózati hívások a fő szálon kívül
    /**
     * Touch hints and narrow margins are used only on touchscreen devices without leanback; a TV
     * that also has touch still gets remote-control hints.
     */
    private val erinto = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) &&
        !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    private val sor = ArrayDeque<Msg>()
    private var aktiv: Msg? = null
    private var nezet: View? = null
    /**
     * Holds the current yes/no selection; kovetkezo resets it to true for every question, so
     * "Igen" starts out selected.
     */
    private var igen = true
    private var gombok: Pair<TextView, TextView>? = null

    private fun dp(n: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), activity.resources.displayMetrics).toInt()

    val lathato: Boolean get() = aktiv != null
    /** Új üzenet megjelenésekor hívódik. */
    var megjelenik: (() -> Unit)? = null

    /**
     * A null array is ignored. Entries whose szint is neither urgency level are skipped, and in
     * player mode plain "surgos" ones are skipped too. IDs that are already seen, queued or active
     * are dropped, so a duplicate within the same array is added only once. A missing "id" makes
     * getInt throw.
     */
    fun mutat(t: JSONArray?) {
        if (t == null) return
        for (i in 0 until t.length()) {
            val o = t.getJSONObject(i)
            val id = o.getInt("id")
            val s = o.optString("szint")
            if (s != "surgos" && s != "nagyon_surgos") continue
            if (jatszo && s != "nagyon_surgos") continue
            if (id in latott || sor.any { it.id == id } || aktiv?.id == id) continue
            sor.add(Msg(id, s, o.optString("szoveg"), o.optBoolean("kerdes")))
        }
        // Display starts only when nothing is visible; otherwise the queued messages wait until
        // bezar schedules them.
        if (aktiv == null) kovetkezo()
    }

    private fun kovetkezo() {
        val u = sor.removeFirstOrNull() ?: return
        aktiv = u
        latott += u.id
        megjelenik?.invoke()
        // Network reports run on the single-thread executor, so they go out in the order they were
        // submitted.
        halo.execute { Api.uzenetJel(u.id, "megjelent") }
        val nagy = u.szint == "nagyon_surgos"
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.uzenet_hatter)
            setPadding(dp(28), dp(20), dp(28), dp(18))
        }
        box.addView(TextView(activity).apply {
            text = (if (nagy) "⚠  " else "❗  ") + u.szoveg
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (nagy) 26f else 22f)
            setLineSpacing(0f, 1.15f)
        })
        // Cleared so that gombJelol does nothing for non-question messages.
        gombok = null
        if (u.kerdes) {
            igen = true
            val bIgen = TextView(activity).apply {
                text = t("👍  Igen"); setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f); setPadding(dp(26), dp(10), dp(26), dp(10))
            }
            val bNem = TextView(activity).apply {
                text = t("👎  Nem"); setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f); setPadding(dp(26), dp(10), dp(26), dp(10))
            }
            box.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(0, dp(16), 0, 0)
                addView(bIgen); addView(View(activity), LinearLayout.LayoutParams(dp(20), 1)); addView(bNem)
            })
            gombok = bIgen to bNem
            gombJelol()
            bIgen.setOnClickListener { igen = true; gombJelol(); bezar() }
            bNem.setOnClickListener { igen = false; gombJelol(); bezar() }
        } else {
            box.setOnClickListener { bezar() }
        }
        // Makes the box consume touches for questions too, where it has no click listener of its
        // own.
        box.isClickable = true
        box.addView(TextView(activity).apply {
            text = when {
                erinto && u.kerdes -> t("Koppintson a válaszra")
                erinto -> t("Koppintson az üzenetre a bezáráshoz")
                u.kerdes -> t("◀ ▶ választás · OK: küldés")
                else -> t("Nyomja meg az OK gombot")
            }
            setTextColor(Color.parseColor("#FF8B96A3"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.END
            setPadding(0, dp(8), 0, 0)
        })
        // Nagyon sürgős: középen; egyébként alul, teljes szélességű sávként.
        val szel = if (nagy) minOf(dp(780), activity.resources.displayMetrics.widthPixels - dp(24))
            else ViewGroup.LayoutParams.MATCH_PARENT
        val gr = if (nagy) Gravity.CENTER else Gravity.BOTTOM
        val rp = FrameLayout.LayoutParams(szel, ViewGroup.LayoutParams.WRAP_CONTENT, gr)
        if (!nagy) rp.setMargins(dp(if (erinto) 12 else 48), 0, dp(if (erinto) 12 else 48), dp(36))
        reteg.addView(box, rp)
        nezet = box
    }

    private fun gombJelol() {
        val (a, b) = gombok ?: return
        // Exactly one button is highlighted: the selected one is opaque, the other dimmed.
        listOf(a to igen, b to !igen).forEach { (v, on) ->
            v.setBackgroundColor(Color.parseColor(if (on) "#FF2F6FDE" else "#33FFFFFF"))
            v.alpha = if (on) 1f else 0.75f
        }
    }

    private fun bezar() {
        val u = aktiv ?: return
        // A non-null answer selects the answer call; null means a plain acknowledgement.
        val valasz = if (u.kerdes) (if (igen) "igen" else "nem") else null
        // A nyugtázás hálózati hívás, ne a UI szálon fusson.
        halo.execute {
            if (valasz != null) Api.hiv("/api/eszkoz/uzenet/${u.id}",
                JSONObject().put("esemeny", "valasz").put("valasz", valasz), ido = 8000)
            else Api.uzenetJel(u.id, "nyugtazta")
            // valtozott runs on the main thread only after the report call has returned.
            handler.post { valtozott?.invoke() }
        }
        nezet?.let { reteg.removeView(it) }
        // State is cleared immediately, so lathato turns false and gomb stops consuming keys
        // during the 600 ms pause.
        nezet = null; aktiv = null; gombok = null
        // Kis szünet a következő üzenet megjelenítése előtt.
        handler.postDelayed({ if (aktiv == null) kovetkezo() }, 600)
    }

    /** true, ha a gombot az éppen látható üzenet kezelte */
    fun gomb(e: KeyEvent): Boolean {
        // Returns false when no message is shown, so the caller handles the key itself.
        val u = aktiv ?: return false
        val k = e.keyCode
        // Confirm keys close the message only on ACTION_UP, but both down and up are consumed.
        // BACK closes only non-questions; for a question, BACK and up/down are swallowed, so it
        // can only be closed by answering.
        if (!u.kerdes || (k != KeyEvent.KEYCODE_DPAD_LEFT && k != KeyEvent.KEYCODE_DPAD_RIGHT)) {
            val ok = k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER ||
                k == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                (k == KeyEvent.KEYCODE_BACK && !u.kerdes)
            if (ok) { if (e.action == KeyEvent.ACTION_UP) bezar(); return true }
            return k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_DPAD_UP ||
                k == KeyEvent.KEYCODE_DPAD_DOWN
        }
        // Left selects "Igen", the left-hand button, and right selects "Nem"; the selection
        // changes on key-down, and key-up is consumed as well.
        if (e.action == KeyEvent.ACTION_DOWN) { igen = k == KeyEvent.KEYCODE_DPAD_LEFT; gombJelol() }
        return true
    }
}
