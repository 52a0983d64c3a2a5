/*
 * Checks the phone layout under Robolectric on a 400×800 dp portrait screen that has a touchscreen
 * and no leanback feature. Before each test the device is activated against the stub, so the Api
 * calls made here return the stub's data, and titok keeps the device secret for later operator
 * commands. The tests find views by their exact visible text through szoveg and click them. varj
 * drives the main looper until asynchronous loads show up.
 */
package net.lannodor.tvx

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.media3.common.C
import androidx.media3.ui.PlayerView

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Telefonos mód egy érintős, leanback nélküli, telefonméretű képernyőn.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
class TelefonTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun telefon() {
        // These two features decide phone mode, so they are set before any activity is built.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
        titok = aktival(app)
    }
    private var titok = ""

    /** A látható, pontosan ilyen szövegű nézetek közül az utolsó (a legfelső). */
    private fun szoveg(a: Activity, sz: String): TextView? =
        a.window.decorView.mind().filterIsInstance<TextView>().lastOrNull { it.text.toString() == sz && it.isShown }

    @Test
    fun aktivalasUtanATelefonosKezdokep() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var i: Intent? = null
        // MainActivity redirects asynchronously, so the looper is driven until it has started
        // another activity; the intent is captured for rebuilding it below.
        varj { shadowOf(main).nextStartedActivity?.also { i = it } != null }
        assertEquals(TelefonActivity::class.java.name, i!!.component!!.className)
        assertTrue(main.isFinishing)
        val tc = Robolectric.buildActivity(TelefonActivity::class.java, i).setup()
        val a = tc.get()
        // a beállításokban felvett családtagok: visszatéréskor a névjel, rá koppintva a választó
        Profil.hozzaad(app, "Anna"); Profil.hozzaad(app, "Bence")
        // The profiles are added after setup, so a pause/resume cycle is needed for the screen to
        // reread them.
        tc.pause().resume()
        szoveg(a, "👤  Anna")!!.performClick()
        // The clickable element is the row holding the "Bence" text, not the TextView itself.
        szoveg(a, "Bence")!!.let { (it.parent as View).performClick() }
        assertEquals("👤  Bence", szoveg(a, "👤  Bence")?.text)
        assertEquals("Bence", Profil.akt(app)?.nev)
        val d = a.window.decorView
        assertTrue(listOf("tv", "video", "radio", "info", "beallitasok").all { d.findViewWithTag<View>(it) != null })
        val olvasatlan = Api.en().json!!.getInt("olvasatlan")
        // The badge caps the unread count, for example 3 shows "3" and 12 shows "9+".
        assertEquals(if (olvasatlan > 9) "9+" else "$olvasatlan", d.findViewWithTag<TextView>("jelveny").text)
        // visszatéréskor friss állapot: 10 fölött "9+"
        repeat(10) { Stub.parancs("uzenet", JSONObject().put("titok", titok).put("szoveg", "x")) }
        // After ten more messages the count is at least 10, and the resume refresh must turn the
        // badge into "9+".
        tc.pause().resume()
        varj { d.findViewWithTag<TextView>("jelveny").text == "9+" }
        // Waits for the clock text, the visible tv tile and the loaded Kezdo.adat, because the
        // name-day line checked next depends on that data.
        varj { szoveg(a, Kezdo.ora()) != null && d.findViewWithTag<View>("tv").isShown && Kezdo.adat != null }
        assertNotNull(szoveg(a, Kezdo.nevnapSzoveg(true).toString()))
        d.findViewWithTag<View>("tv").performClick()
        val b = shadowOf(a).nextStartedActivity
        assertEquals(BongeszoActivity::class.java.name, b.component!!.className)
        assertEquals("tv", b.getStringExtra("mod"))
    }

    @Test
    fun keretesNezetekVisszaNyillal() {
        // Each framed screen must show its title, omit the main-menu entries, and finish when "←"
        // is clicked.
        for ((cls, cim) in listOf(BeallitasokActivity::class.java to "Beállítások", InfoActivity::class.java to "Info",
            MusorujsagActivity::class.java to "Műsorújság")) {
            val a = Robolectric.buildActivity(cls).setup().get()
            assertNotNull(cim, szoveg(a, cim))
            assertFalse(szoveg(a, "⚙️  Beállítások") != null || szoveg(a, "ℹ️  Info") != null)
            szoveg(a, "←")!!.performClick()
            assertTrue(cim, a.isFinishing)
        }
    }

    @Suppress("DEPRECATION")
    @Test
    fun eloTeveErintoVezerlokkel() {
        // Registers the shadow decoders; without them the player could not select audio tracks.
        dekoderek()
        val cs = Api.csatornak().szoveg
        val c = Robolectric.buildActivity(LejatszoActivity::class.java,
            Intent(app, LejatszoActivity::class.java).putExtra("csatornak", cs).putExtra("index", 0)).setup()
        val a = c.get()
        val kep = a.findViewById<PlayerView>(R.id.kep)
        fun hangVan() = kep.player?.currentTracks?.isTypeSelected(C.TRACK_TYPE_AUDIO) == true
        varj { hangVan() }
        // The last child of the PlayerView is the one that reacts to the tap.
        kep.getChildAt(kep.childCount - 1).performClick()   // koppintás: vezérlők
        assertNotNull(szoveg(a, "1  Egyes"))
        szoveg(a, "⏭")!!.performClick()
        assertNotNull(szoveg(a, "2  Kettes"))
        // Switching channel stores the new channel's id under "utolso" in the profile prefs.
        assertEquals("kettes", Profil.prefs(app).getString("utolso", null))
        varj { hangVan() }
        szoveg(a, "🔊\nHangsáv")!!.performClick()
        assertNotNull(szoveg(a, "Ennek az adásnak egy hangsávja van."))
        szoveg(a, "💬\nFelirat")!!.performClick()
        assertNotNull(szoveg(a, "Ehhez az adáshoz nincs felirat."))
        szoveg(a, "☰\nCsatornák")!!.performClick()
        szoveg(a, "1  Egyes")!!.performClick()
        assertEquals("egyes", Profil.prefs(app).getString("utolso", null))
        // Reopens the list so that it is open while the orientation changes.
        szoveg(a, "☰\nCsatornák")!!.performClick()
        // fekve a lista jobb oldalra kerül
        RuntimeEnvironment.setQualifiers("+land"); c.configurationChange()
        // Walks up the parents from the channel row to the first ScrollView, which is the list
        // container.
        val lista = generateSequence(szoveg(a, "1  Egyes") as View) { it.parent as? View }.first { it is ScrollView }
        assertEquals(Gravity.END, (lista.layoutParams as FrameLayout.LayoutParams).gravity)
        // The first back press closes only the list; the second finishes the activity.
        a.onBackPressed()   // a lista zárul, a lejátszó marad
        assertFalse(a.isFinishing || szoveg(a, "2  Kettes") != null)
        a.onBackPressed()
        assertTrue(a.isFinishing)
        c.pause().stop().destroy()
    }

    @Test
    fun telefonosElrendezesekFutnak() {
        dekoderek()
        val f = Robolectric.buildActivity(FilmActivity::class.java, Intent(app, FilmActivity::class.java).putExtra("id", 1)).setup().get()
        val gombok = f.findViewById<ViewGroup>(R.id.gombok)
        // The buttons load asynchronously; the test waits until at least one is present.
        varj { gombok.childCount > 0 }
        assertEquals(R.id.tartalom, (gombok.parent as View).id)   // a gombok a fejléc alatt
        gombok.getChildAt(0).performClick()
        // The first button's intent is replayed as a VodActivity, which must start playing.
        val v = Robolectric.buildActivity(VodActivity::class.java, shadowOf(f).nextStartedActivity).setup()
        varj { v.get().findViewById<PlayerView>(R.id.kep).player?.isPlaying == true }
        szoveg(v.get(), "←")!!.performClick()
        assertTrue(v.get().isFinishing)
        v.pause().stop().destroy()
        val r = Robolectric.buildActivity(RadioActivity::class.java, Intent(app, RadioActivity::class.java)
            .putExtra("lista", Api.hiv("/api/radiok").szoveg).putExtra("index", 0)).setup()
        szoveg(r.get(), "⏭")!!.performClick()
        r.pause().stop().destroy()
        // műsorújság: a csatorna műsora a lista helyére kerül, a fejléc visz vissza
        val m = Robolectric.buildActivity(MusorujsagActivity::class.java).setup().get()
        varj { szoveg(m, "Egyes") != null }
        // Clicks the nearest ancestor of the "Egyes" text that has a click listener, which is the
        // channel's row.
        generateSequence(szoveg(m, "Egyes") as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        varj { szoveg(m, "‹  Egyes") != null && szoveg(m, "Egyes") == null }
        szoveg(m, "‹  Egyes")!!.performClick()
        assertNotNull(szoveg(m, "Egyes"))
    }
}
