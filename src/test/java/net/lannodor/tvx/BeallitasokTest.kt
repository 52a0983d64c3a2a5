package net.lannodor.tvx

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.TrafficStats
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.media3.exoplayer.ExoPlayer

import java.time.Duration
import java.time.LocalDate

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog

// Info, Beállítások, háttérzene, életjel, hibajelzés és állapotfejléc a stub portál ellen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class BeallitasokTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun tv() = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)

    private fun szovegek(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { szovegek(v.getChildAt(it)) }
        else -> ""
    }
    private fun Activity.szoveg() = szovegek(window.decorView)
    private fun <T : View> keres(v: View, cls: Class<T>, f: (T) -> Boolean = { true }): T? = v.mind().filterIsInstance(cls).firstOrNull(f)
    /** A beállítás-sor megnyomása a címe szerint. */
    private fun Activity.sor(cim: String) = (keres(window.decorView, TextView::class.java) { it.text == cim }!!.parent as View).performClick()
    /** Az új (az előzőtől különböző) nyitott párbeszédablak. */
    private fun ablak(elozo: AlertDialog? = null): AlertDialog {
        varj { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== elozo && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }
    private fun valaszt(i: Int, elozo: AlertDialog? = null) = ablak(elozo).also { shadowOf(it).clickOnItem(i) }
    private fun beir(d: AlertDialog, s: String) {
        keres(d.window!!.decorView, EditText::class.java)!!.setText(s); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
    private fun naplo(titok: String, tipus: String) = Stub.parancs("naplo", JSONObject().put("titok", titok).put("tipus", tipus))
        .getJSONArray("esemenyek").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun infoAllapotUzenetekValasz() {
        val titok = aktival(app)
        val k = Stub.parancs("uzenet", JSONObject().put("titok", titok).put("szint", "altalanos")
            .put("szoveg", "Tetszik az új csomag?").put("kerdes", true)).getInt("id")
        val c = Robolectric.buildActivity(InfoActivity::class.java).setup()
        varj { c.get().szoveg().contains("Kiss Ilona") }
        val s = c.get().szoveg()
        for (r in listOf("Aktív, érvényes: ${LocalDate.now().plusDays(23).toString().replace('-', '.')}.-ig (még 23 nap)",
                "Csomag: Alapcsomag, Filmklub", "Havidíj: 45 RON", "Ez az eszköz: ${Api.modell}", "Üzenetek (2)", "● új"))
            assertTrue(r, s.contains(r))
        // Az olvasatlan sima üzenetet nyugtázza, a kérdést nem.
        varj { naplo(titok, "uzenet").isNotEmpty() }
        assertEquals(listOf("nyugtazta"), naplo(titok, "uzenet").map { it.getString("esemeny") })
        assertNotEquals(k, naplo(titok, "uzenet")[0].getInt("id"))
        c.get().window.decorView.findViewWithTag<View>(k).performClick()
        ablak().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        varj { c.get().szoveg().contains("Válaszod: 👍 Igen") }
        assertFalse(c.get().szoveg().contains("● új"))
        c.pause().stop().destroy()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun beallitasokSorai() {
        aktival(app)
        val c = Robolectric.buildActivity(BeallitasokActivity::class.java).setup()
        // Nyelv: a nyitott képernyő angolul épül újra (a Nyelv az egész folyamaté: vissza magyarra).
        c.get().sor("Nyelv"); valaszt(1)
        varj { c.get().szoveg().contains("⚙️  Settings") }
        assertTrue(c.get().szoveg().contains("Family members"))
        c.get().sor("Language"); valaszt(0)
        varj { c.get().szoveg().contains("⚙️  Beállítások") }
        // Téma: a háttér az új témával rajzolódik.
        fun kep() = (c.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as Hatter).let { h ->
            Bitmap.createBitmap(h.width, h.height, Bitmap.Config.ARGB_8888).also { h.draw(Canvas(it)) }.getPixel(h.width / 2, h.height / 2)
        }
        val elotte = kep(); val a0 = c.get()
        c.get().sor("Téma (háttér, színek)"); valaszt(Tema.MIND.indexOfFirst { it.kulcs == "naplemente" })
        varj { c.get() !== a0 && c.get().szoveg().contains("Naplemente") }
        assertNotEquals(elotte, kep())
        // Helység: keresés a portálon, választás; a kezdőkép időjárása az új helyé.
        c.get().sor("Helység (időjárás)"); val d = valaszt(1)
        val k = ablak(d); beir(k, "csikszer")
        valaszt(0, k)
        varj { Kezdo.adat?.optString("hely") == "Csíkszereda" }
        assertEquals("kezi", Kezdo.adat!!.optString("hely_forras"))
        assertTrue(c.get().szoveg().contains("Csíkszereda"))
        // Családtag felvétele: ő lesz az aktív néző.
        c.get().sor("Családtagok"); val u = valaszt(0)
        beir(ablak(u), "Anna")
        varj { c.get().szoveg().contains("Ki nézi most?") }
        assertEquals("Anna", Profil.akt(app)!!.nev)
        c.pause().stop().destroy()
    }

    private fun zene() = Zene::class.java.getDeclaredField("player").apply { isAccessible = true }.get(null) as ExoPlayer?

    @Test
    fun hatterzeneAMenukbenALejatszokbanCsend() {
        dekoderek(); val titok = aktival(app)
        // A folyamat számlálóját más tesztek nyitva hagyott képernyői ne tartsák.
        Zene::class.java.getDeclaredField("refCount").apply { isAccessible = true }.setInt(Zene, 0)
        val c = Robolectric.buildActivity(BeallitasokActivity::class.java).setup()
        c.get().sor("A háttérzene hangereje"); valaszt(Zene.HANGERO.indexOfFirst { it.second == "Hangosabb" })
        c.get().sor("Háttérzene a menükben"); valaszt(4)   // Ki, drone, alvas, ur, eso
        varj { zene()?.let { it.isPlaying && Math.abs(it.volume - 0.40f) < 0.001f } == true }
        assertEquals("https://tv.example/radio/s/eso", zene()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(naplo(titok, "zene").any { it.getString("ut") == "/radio/s/eso" })   // a stub csak Bearerrel ad hangot
        // Halkítás után a szünet utáni felhalkítás is csak az új hangerőig emel.
        c.get().sor("A háttérzene hangereje"); valaszt(Zene.HANGERO.indexOfFirst { it.second == "Halk" })
        zene()!!.pause(); zene()!!.play(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(0.15f, zene()!!.volume, 0.001f)
        // Lejátszó nyílik a menü fölött: a zene elhallgat.
        c.pause()
        val r = Robolectric.buildActivity(RadioActivity::class.java, Intent(app, RadioActivity::class.java)
            .putExtra("lista", "[{\"id\":\"dallam\",\"nev\":\"Dallam Rádió\"}]")).setup()
        c.stop()
        varj { zene() == null }
        r.pause().stop().destroy(); c.destroy()
    }

    /** A készülék forgalomszámlálói (a gazda része): a Robolectric -1-et (nem támogatott) adna. */
    @Implements(TrafficStats::class)
    class Forgalom {
        companion object {
            @JvmStatic @Implementation fun getUidRxBytes(uid: Int) = SystemClock.elapsedRealtime() * 100
            @JvmStatic @Implementation fun getUidTxBytes(uid: Int) = SystemClock.elapsedRealtime() * 10
        }
    }

    @Test
    @Config(shadows = [Forgalom::class])
    fun eletjelUzenettelEsAllapotfejleccel() {
        val titok = aktival(app)
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30 })
        // A Meres az egész folyamaté, de a hamis óra minden teszttel újraindul: az előző mérés nem számít.
        Meres::class.java.getDeclaredField("t0").apply { isAccessible = true }.setLong(null, 0L)
        Meres::class.java.getDeclaredField("utolso").apply { isAccessible = true }.set(null, "")
        val c = Robolectric.buildActivity(InfoActivity::class.java).setup()
        varj { c.get().szoveg().contains("Kiss Ilona") }
        Stub.parancs("uzenet", JSONObject().put("titok", titok).put("szint", "surgos").put("szoveg", "Holnap karbantartás"))
        // 55 mp óta nincs portálhívás: az életjel /en-t hív, és megmutatja az üzenetét.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        varj { c.get().szoveg().contains("Holnap karbantartás") }
        val fej = naplo(titok, "allapot").last { it.getString("ut") == "/api/eszkoz/en" }.getString("ertek")
        assertEquals(fej, listOf("cpu", "rx", "tx", "pss", "ram"), fej.split(';').map { it.substringBefore('=') })
        assertTrue(fej, fej.endsWith("ram=75"))
        c.pause().stop().destroy()
    }

    @Test
    fun azEltettHibaEgyszerMegyEl() {
        val titok = aktival(app)
        val sp = app.getSharedPreferences("tvx", Context.MODE_PRIVATE)
        sp.edit().putString("hiba", "0.20.1 teszt: java.lang.IllegalStateException").commit()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        varj { naplo(titok, "hiba").isNotEmpty() && sp.getString("hiba", null) == null }
        assertEquals(listOf("0.20.1 teszt: java.lang.IllegalStateException"), naplo(titok, "hiba").map { it.getString("szoveg") })
        c.pause().stop().destroy()
    }
}
