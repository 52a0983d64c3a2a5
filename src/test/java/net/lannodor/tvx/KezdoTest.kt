/*
 * Robolectric tests for MainActivity against the stub portal: the home menu, badge, warning,
 * ticker and rotating widgets, focus restore and Back handling, the profile chooser, urgent
 * message overlays with their event log, and the idle screen set by "piheno_perc". kezdo runs
 * aktival only if no "titok" is stored, builds the activity, and waits until the menu has children
 * and Kezdo.adat is set. eltelik advances the main looper clock, so timed behaviour such as widget
 * rotation, polling and the idle screen can be driven in seconds.
 */
package net.lannodor.tvx

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// Kezdőkép, ki nézi, sürgős üzenetek, pihenő: a MainActivity a stub portál ellen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class KezdoTest {
    /**
     * A getter, so each access asks RuntimeEnvironment for the application again.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the "tvx" store, unlike FilmTest's pr, which comes from Profil.prefs.
     */
    private val pr get() = app.getSharedPreferences("tvx", 0)

    @Before
    fun tv() = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)

    /**
     * Set only by kezdo; a test that uses vezerlo must call kezdo first.
     */
    private lateinit var vezerlo: ActivityController<MainActivity>

    /**
     * Activates if needed, builds MainActivity and waits for its menu and data.
     */
    private fun kezdo(): MainActivity {
        // A test that already called aktival and seeded the stub with that titok keeps it, since a
        // second aktival is skipped.
        if (!pr.contains("titok")) aktival(app)
        // Each call builds a new MainActivity and replaces vezerlo.
        vezerlo = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = vezerlo.get()
        // The menu having children and Kezdo.adat being non-null together mark the home data as
        // loaded.
        varj { a.findViewById<LinearLayout>(R.id.menu).childCount > 0 && Kezdo.adat != null }
        return a
    }
    /**
     * idleFor runs the main looper tasks that fall due within mp seconds of simulated time.
     */
    private fun eltelik(mp: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(mp))
    /**
     * Returns the dispatch results for the down and the up event, which piheno checks.
     */
    private fun gomb(a: Activity, kod: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { a.dispatchKeyEvent(KeyEvent(it, kod)) }
    /**
     * Only shown TextViews count, so hidden layers such as a closed chooser drop out.
     */
    private fun View.szovegek() = mind().filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }
    /**
     * Shown texts of the whole window.
     */
    private fun Activity.szovegek() = window.decorView.szovegek()
    /**
     * The idle screen is found as the parent of the first Hatter whose halvany is exactly 0.35f,
     * or null if there is none.
     */
    private fun Activity.piheno() = window.decorView.mind().firstOrNull { it is Hatter && it.halvany == 0.35f }?.parent as View?

    @Test
    fun kezdokep() {
        // The titok returned by aktival addresses the stub commands that follow.
        val titok = aktival(app)
        // The device warning set here must appear on the home screen.
        Stub.parancs("eszkoz", JSONObject().put("titok", titok).put("figyelmeztetes", "Holnap karbantartás"))
        // Ten messages go above nine, so the badge reads "9+".
        repeat(10) { Stub.parancs("uzenet", JSONObject().put("titok", titok).put("szoveg", "Hír $it")) }
        // hir-it is set to false before the screen is built.
        pr.edit().putBoolean("hir-it", false).apply()
        // The home screen is built after all the stub data above is in place.
        val a = kezdo()
        val menu = a.findViewById<LinearLayout>(R.id.menu)
        // The menu cards carry their mode as a tag, in this order.
        assertEquals(listOf("tv", "video", "radio", "info", "beallitasok"), (0 until menu.childCount).map { menu.getChildAt(it).tag })
        // The badge is found by its "jelveny" tag inside the menu.
        assertEquals("9+", menu.findViewWithTag<TextView>("jelveny").text.toString())
        // The figyelmeztetes view shows the device warning sent above.
        assertEquals("Holnap karbantartás", a.findViewById<TextView>(R.id.figyelmeztetes).text.toString())
        // The date view must match Kezdo.datum.
        assertEquals(Kezdo.datum(), a.findViewById<TextView>(R.id.datum).text.toString())
        // The place view is expected to contain the town name.
        assertTrue(a.findViewById<TextView>(R.id.hely).text.contains("Gyergyószentmiklós"))
        // The napok row is expected to have three children.
        assertEquals(3, a.findViewById<LinearLayout>(R.id.napok).childCount)
        // Hírszalag: a kikapcsolt kategória (it) kimarad.
        val hirsav = a.findViewById<Hirsav>(R.id.hirsav)
        // The ticker is checked through its contentDescription.
        assertTrue(hirsav.isShown && hirsav.contentDescription.contains("könyvtár") && !hirsav.contentDescription.contains("okosotthon"))
        // Widgetek: időjárás, névnap, új filmek; Widget.ido (15 mp) után a következő.
        val jelzo = a.findViewById<TextView>(R.id.widget_jelzo)
        // The first of three widgets is marked at start.
        assertEquals("● ○ ○", jelzo.text.toString())
        // 16 s is past the 15 s widget period, so the second dot is marked and widget_mas shows.
        eltelik(16); varj { jelzo.text.toString() == "○ ● ○" && a.findViewById<View>(R.id.widget_mas).isShown }
        // Az új filmek ideje: tegnap „Tegnap”, két napja „Pár napja”.
        fun napja(n: Int) = Folyt.mikor(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DATE, -n) }.time))
        // napja(n) formats the date n days back as yyyy-MM-dd with Locale.US for Folyt.mikor: 1
        // gives "Tegnap", 2 gives "Pár napja".
        assertEquals(listOf(t("Tegnap"), t("Pár napja")), listOf(napja(1), napja(2)))
        // A fókusz visszatér az utolsó kártyára.
        val radio = menu.getChildAt(2); radio.requestFocus()
        // Pause and resume, after which focus is expected on the card that had it.
        vezerlo.pause().resume()
        // The card at index 2 is a new view after resume (!==), yet it still gets the focus.
        varj { menu.getChildAt(2) !== radio && menu.getChildAt(2).isFocused }
        // Vissza röviden: tipp; nyomva tartva: kilépés kérdése.
        gomb(a, KeyEvent.KEYCODE_BACK)
        // A short Back press only shows a hint toast.
        assertEquals(t("Kilépés: tartsd nyomva a Vissza gombot"), ShadowToast.getTextOfLatestToast())
        // Only the down event is sent, then 1 s passes with no up, which counts as holding the
        // key.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); eltelik(1)
        // Holding Back asks whether to quit.
        assertEquals(t("Ki szeretnél lépni a TVX-ből?"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    /**
     * The profile chooser on start, switching profiles, and reopening the chooser from the
     * greeting.
     */
    @Test
    fun kiNezi() {
        // Profile 2 is the current one when the screen opens.
        Profil.hozzaad(app, "Anna"); Profil.hozzaad(app, "Béla"); Profil.valaszt(app, 2)
        // Written while profile 2 is selected, then read back after switching to Anna.
        Profil.prefs(app).edit().putInt("poz-7", 100).apply()
        // The home screen opens with two profiles defined, so the chooser is expected.
        val a = kezdo()
        // Both the chooser text and some focused view are needed before focus is checked.
        varj { a.szovegek().contains(t("Ki nézi?")) && a.window.decorView.findFocus() != null }
        // The focused card is the current profile.
        assertTrue(a.window.decorView.findFocus().mind().any { it is TextView && it.text == "Béla" })
        // The last matching clickable is used because an enclosing clickable view can also contain
        // the "Anna" text.
        a.window.decorView.mind().last { it.isClickable && it.mind().any { v -> v is TextView && v.text == "Anna" } }.performClick()
        // Choosing a profile hides the chooser.
        assertFalse(a.szovegek().contains(t("Ki nézi?")))
        // Choosing Anna makes profile 1 active.
        assertEquals(1, Profil.aktId(app))
        // poz-7 was 100 under profile 2 and is expected to read 0 after the switch to Anna.
        assertEquals(0, Profil.prefs(app).getInt("poz-7", 0))
        // The greeting view shows the active profile.
        val udv = a.findViewById<TextView>(R.id.udv)
        // The greeting shows the chosen name after the profile icon.
        assertEquals("👤  Anna", udv.text.toString())
        // Clicking the greeting opens the chooser again.
        udv.performClick()
        // The chooser text is shown again.
        assertTrue(a.szovegek().contains(t("Ki nézi?")))
    }

    /**
     * Urgent messages: overlay position, dismissing, answering, and the stub's event log.
     */
    @Test
    fun surgosUzenetek() {
        // The titok from aktival is used both to send messages and to read the log.
        val titok = aktival(app)
        // Sends a message to the stub and returns the id the stub gives it, used to match the log.
        fun uzenet(szint: String, szoveg: String, kerdes: Boolean) = Stub.parancs("uzenet",
            JSONObject().put("titok", titok).put("szint", szint).put("szoveg", szoveg).put("kerdes", kerdes)).getInt("id")
        // This message exists before the screen opens, so it shows with the first load.
        val id1 = uzenet("surgos", "Holnap áramszünet", false)
        // Builds the home screen after the first message is in place.
        val a = kezdo()
        // Message overlays are added to this layer.
        val reteg = a.findViewById<FrameLayout>(R.id.uzenet_reteg)
        // Exactly one overlay for the first message.
        varj { reteg.childCount == 1 }
        // A "surgos" message sits at the bottom of the layer.
        assertEquals(Gravity.BOTTOM, (reteg.getChildAt(0).layoutParams as FrameLayout.LayoutParams).gravity)
        // The overlay shows the message text.
        assertTrue(a.szovegek().any { it.contains("Holnap áramszünet") })
        // Centre dismisses the overlay.
        gomb(a, KeyEvent.KEYCODE_DPAD_CENTER)
        // Dismissing removes the overlay from the layer.
        assertEquals(0, reteg.childCount)
        // A következő a percenkénti lekérdezéssel érkezik: középen, kérdés; jobbra = Nem.
        val id2 = uzenet("nagyon_surgos", "Elégedett?", true)
        // 61 s lets one poll fall due before the overlay is checked.
        eltelik(61); varj { reteg.childCount == 1 }
        // A "nagyon_surgos" message is centred.
        assertEquals(Gravity.CENTER, (reteg.getChildAt(0).layoutParams as FrameLayout.LayoutParams).gravity)
        // Right and then centre answers "Nem", logged as "valasz nem".
        gomb(a, KeyEvent.KEYCODE_DPAD_RIGHT); gomb(a, KeyEvent.KEYCODE_DPAD_CENTER)
        // The log must hold exactly these events in this order.
        val vart = listOf("$id1 megjelent", "$id1 nyugtazta", "$id2 megjelent", "$id2 valasz nem")
        // Each event is formatted as "id esemeny valasz". optString gives "" when there is no
        // answer, and trim removes the trailing space.
        varj {
            // Reads the stub's log of "uzenet" events for this device.
            val e = Stub.parancs("naplo", JSONObject().put("titok", titok).put("tipus", "uzenet")).getJSONArray("esemenyek")
            (0 until e.length()).map { e.getJSONObject(it).let { j -> "${j.getInt("id")} ${j.getString("esemeny")} ${j.optString("valasz")}".trim() } } == vart
        }
    }

    @Test
    fun piheno() {
        // A 1-minute idle time, so that 61 s later the idle screen is up.
        pr.edit().putInt("piheno_perc", 1).apply()
        // Builds the home screen with the 1-minute setting in place.
        val a = kezdo()
        // 61 s is past the 1-minute idle time.
        eltelik(61)
        // The idle screen is expected once the idle time has passed.
        varj { a.piheno() != null }
        // Only the texts on the idle screen.
        val sz = a.piheno()!!.szovegek()
        // The failure message lists the texts found. The idle screen is expected to show the time,
        // the date, a line starting with "Ma " and a temperature with "°".
        assertTrue(sz.toString(), Kezdo.ora() in sz && Kezdo.datum() in sz && sz.any { it.startsWith("Ma ") } && sz.any { it.contains("°") })
        // Az ébresztő gomb elnyelődik; 0 perc után nem jön vissza.
        pr.edit().putInt("piheno_perc", 0).apply()
        // Both the down and the up event of the waking key are reported as handled.
        assertEquals(listOf(true, true), gomb(a, KeyEvent.KEYCODE_DPAD_CENTER))
        // Waking removes the idle screen.
        assertEquals(null, a.piheno())
        // 120 s is two minutes after waking.
        eltelik(120)
        // With piheno_perc set to 0, the idle screen does not come back.
        assertEquals(null, a.piheno())
    }
}
