/*
 * Robolectric tests that drive BongeszoActivity in its "tv", "video" and "radio" modes, each built
 * by nyit with "mod" and "en" extras. Before each test the leanback feature is set and dekoderek
 * and aktival run. Each controller is kept in nyitott so that teardown can shut them all down and
 * reset the media codec shadows. Rows are read two ways: sor takes laid-out children, while
 * kotott, sorSzoveg and sorok bind fresh view holders through the adapter, so off-screen items are
 * checked too. Menu choices go through the latest AlertDialog shadow, and started intents are
 * taken from the activity shadow.
 */
package net.lannodor.tvx

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

// Csatornák, videoklub, rádiók: a böngésző a kezdőkép menüjének átadott adatokkal, a stub ellen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class BongeszoTest {
    /**
     * A getter, so each access asks RuntimeEnvironment for the application again instead of
     * holding one per test instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller built by nyit in the current test, kept so that utana can shut it down.
     */
    private val nyitott = mutableListOf<ActivityController<out Activity>>()

    /**
     * The leanback feature is set on the shadow package manager before dekoderek and aktival run,
     * so it is already in place when any activity in the test is built.
     */
    @Before fun elo() { shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true); dekoderek(); aktival(app) }
    @After fun utana() {
        // Reversed, so the newest activity goes down first: in szemelyreNyitvaEsHibaval the second
        // browser is destroyed before the first.
        nyitott.reversed().forEach { it.pause().stop().destroy() }
        // The codec shadows keep state between tests, so they are emptied here for the next test.
        ShadowMediaCodecList.reset(); ShadowMediaCodec.clearCodecs()
    }

    /** A böngésző úgy, ahogy a kezdőkép menüje nyitja (mod, en). */
    private fun nyit(mod: String, x: Intent.() -> Unit = {}) = Robolectric.buildActivity(BongeszoActivity::class.java,
        Intent(app, BongeszoActivity::class.java).putExtra("mod", mod).putExtra("en", "{}").apply(x)).setup().also { nyitott += it }

    /**
     * The RecyclerView that all row helpers below read from.
     */
    private fun Activity.lista() = findViewById<RecyclerView>(R.id.lista)
    /** A kirajzolt i. sor (megvárja, hogy a lista az új adatokkal is elrendeződjön). */
    private fun Activity.sor(i: Int): ViewGroup { varj { !lista().hasPendingAdapterUpdates() && !lista().isLayoutRequested }; return lista().getChildAt(i) as ViewGroup }
    /** Az i. elem sora, a lista adapterével kötve (a képernyőn kívülieké is). */
    @Suppress("UNCHECKED_CAST")
    private fun Activity.kotott(i: Int) = (lista().adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)
        .let { ad -> ad.createViewHolder(lista(), ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView as ViewGroup }
    private fun Activity.sorSzoveg(i: Int, n: Int) = ((kotott(i).getChildAt(1) as ViewGroup).getChildAt(n) as TextView).text.toString()
    /**
     * Gives the title of every adapter item, off-screen ones included, because each is bound
     * through kotott. An adapter with no items gives an empty list.
     */
    private fun Activity.sorok() = (0 until lista().adapter!!.itemCount).map { sorSzoveg(it, 0) }
    /**
     * Text of any TextView by id, as a plain String so it can be compared with equals.
     */
    private fun Activity.szoveg(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Tab labels in child order. Every child of R.id.fulek must be a TextView, or the cast throws.
     */
    private fun Activity.fulek() = findViewById<ViewGroup>(R.id.fulek).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }
    /**
     * Returns the first child whose text equals n exactly. If none matches, first throws and the
     * test fails.
     */
    private fun Activity.gombja(id: Int, n: String) = findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map(g::getChildAt).first { (it as TextView).text == n } }
    /**
     * Selects a tab by clicking its label, the same way the menu and search-mode buttons are
     * found.
     */
    private fun Activity.ful(n: String) = gombja(R.id.fulek, n).performClick()
    /**
     * Sets the search field text. The tests pass "" to return to the unfiltered list before using
     * tabs again.
     */
    private fun Activity.keres(s: String) = findViewById<EditText>(R.id.keres_mezo).setText(s)
    /**
     * Sends a down and then an up event, making one full key press. The dispatch results are
     * thrown away here, unlike in KezdoTest's gomb.
     */
    private fun Activity.gomb(k: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { dispatchKeyEvent(KeyEvent(it, k)) }

    /** A ☰ menü pontjai; ha [valaszt] adott, azt választja. */
    private fun Activity.menu(valaszt: String? = null): List<String> {
        // Opens the ☰ menu, then reads whatever dialog that click produced.
        findViewById<View>(R.id.menu_gomb).performClick()
        return dialog(valaszt)
    }
    /**
     * With valaszt null it only lists the items. Otherwise it clicks the item with that text; a
     * missing text gives index -1.
     */
    private fun dialog(valaszt: String?): List<String> {
        // Reads the latest dialog only, so a dialog must have been opened just before this call.
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val elemek = d.items.map { it.toString() }
        valaszt?.let { d.clickOnItem(elemek.indexOf(it)) }
        return elemek
    }
    /**
     * Confirms the dialog that the "delete all" menu items open.
     */
    private fun igen() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * Channel mode: tabs, category filter, name search, preview, programme guide, full screen, and
     * the watched tab after returning.
     */
    @Test
    fun tvCsatornak() {
        val c = nyit("tv"); val a = c.get()
        // The second line of row 0 containing "  ·  " is taken as the sign that the programme data
        // has loaded, not just the seven channels.
        varj { a.sorok().size == 7 && a.sorSzoveg(0, 1).contains("  ·  ") }   // a műsor is megjött
        assertEquals(listOf("Mind", "Általános", "Hírek", "Gyerek"), a.fulek())
        // The Hírek tab narrows the list to its two channels.
        a.ful("Hírek"); varj { a.sorok() == listOf("Hír Most", "Infó Plusz") }
        // névkeresés az összes csatornán, találatszámmal
        a.findViewById<View>(R.id.kereso_gomb).performClick()
        // The lowercase, unaccented query "erdely" is expected to match "Erdély TV", and keres_db
        // shows the count.
        a.keres("erdely"); varj { a.sorok() == listOf("Erdély TV") }
        assertEquals("1 találat", a.szoveg(R.id.keres_db))
        // Clears the query first, so that the Mind tab shows every channel again.
        a.keres("")
        // Back on Mind, "Egyes" is expected as the first row again.
        a.ful("Mind"); varj { a.sorok().first() == "Egyes" }
        // első OK: kicsiben az előnézetben; Vissza leállítja
        val pv = a.findViewById<PlayerView>(R.id.kis_lejatszo)
        // The first click on a row starts the small preview, and the help text changes to the
        // full-screen hint.
        a.sor(0).performClick()
        assertEquals(t("OK: teljes képernyő · Vissza: leállítás"), a.szoveg(R.id.p_sugo))
        // The description line is expected to start with the current programme once the preview
        // has begun.
        assertTrue(a.szoveg(R.id.p_leiras).startsWith("Most: "))
        // pv.player can be null before playback, so the == true comparison turns null into false.
        varj { pv.player?.isPlaying == true }
        // Back stops the preview but keeps the activity: the player view becomes invisible and the
        // activity is not finishing.
        a.gomb(KeyEvent.KEYCODE_BACK)
        assertEquals(View.INVISIBLE, pv.visibility); assertFalse(a.isFinishing)
        // After stopping, the help text goes back to the two-step OK hint.
        assertEquals(t("OK: lejátszás itt kicsiben · még egy OK: teljes képernyő"), a.szoveg(R.id.p_sugo))
        // ☰: a csatorna műsorújsága
        assertEquals(listOf("Lejátszás helyben, kicsiben", "Lejátszás nagy ablakban", "Műsorújság"), a.menu("Műsorújság"))
        // The menu choice starts MusorujsagActivity with the channel id "egyes" in "csatorna".
        // nextStartedActivity removes that intent from the shadow's queue.
        shadowOf(a).nextStartedActivity.let {
            assertEquals(MusorujsagActivity::class.java.name, it.component!!.className); assertEquals("egyes", it.getStringExtra("csatorna"))
        }
        // két OK: a második teljes képernyőn, a listával és a sorszámmal
        a.sor(1).performClick(); assertTrue(a.menu().contains("Leállítás: Kettes"))
        // The menu dialog opened by the previous check is dismissed before row 1 is clicked again,
        // so the click reaches the list. That second OK opens full screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); a.sor(1).performClick()
        // The full-screen activity is the next intent started after the menu check.
        shadowOf(a).nextStartedActivity.let {
            // Full screen is expected to open LejatszoActivity rather than the small preview.
            assertEquals(LejatszoActivity::class.java.name, it.component!!.className)
            // All 7 channels go along as a JSON array in "csatornak", with 1 as the index of the
            // clicked row.
            assertEquals(listOf(7, 1), listOf(JSONArray(it.getStringExtra("csatornak")).length(), it.getIntExtra("index", -1)))
        }
        // Going full screen hides the small preview.
        assertEquals(View.INVISIBLE, pv.visibility)
        // visszatérve: az elmúlt 30 nap nézett csatornái külön fülön
        c.pause().resume()
        // After pause and resume, the watched tab is expected ahead of the others.
        assertEquals("⭐  Nézettek", a.fulek().first())
        // Compared as a set, so the order of the two watched channels does not matter.
        a.ful("⭐  Nézettek"); varj { a.sorok().toSet() == setOf("Egyes", "Kettes") }
        // The filter line explains the 30-day window of the watched tab.
        assertEquals("Az elmúlt 30 napban nézett csatornák", a.szoveg(R.id.szuro))
    }

    /**
     * Video mode with seeded watch data: ordering, the Folytatás tab, the watched mark, series
     * launch, and clearing one item and then all.
     */
    @Test
    fun videoklub() {
        // Profil.prefs is the store that the video list reads watch data from.
        val pr = Profil.prefs(app)
        // Seeds keys for ids 3, 2 and 9. The expected Folytatás order (id 3 "Az utolsó vonat"
        // before id 9 "Határvidék") matches nezve-3 = 2 being larger than nezve-9 = 1.
        pr.edit().putInt("poz-3", 3000).putLong("nezve-3", 2).putBoolean("latta-2", true).putLong("nezve-9", 1).putInt("sorozat-9", 91).apply()
        val a = nyit("video").get()
        // Ten is the full catalogue with no tab or search applied.
        varj { a.sorok().size == 10 }
        // a legújabb elöl; kategóriafülek és a folytatás
        assertEquals(listOf("A hegyi út", "Határvidék", "Nyári zápor", "Az utolsó vonat"), a.sorok().take(4))
        // Folytatás appears only because of the seeded keys. After the delete-all below it is gone
        // from the list.
        assertEquals(listOf("Mind", "▶  Folytatás", "Filmek", "Sorozatok", "Rajzfilmek", "Dokumentumfilmek"), a.fulek())
        // The seeded latta-2 flag is expected to show as the "✓ megnézve" ending on the third row.
        assertTrue(a.sorSzoveg(2, 1).endsWith("✓ megnézve"))
        // The Folytatás tab lists the seeded items in the order traced above.
        a.ful("▶  Folytatás"); varj { a.sorok() == listOf("Az utolsó vonat", "Határvidék") }
        // Child 2 of the text column is the progress bar, visible only for items in progress.
        assertEquals(View.VISIBLE, (a.kotott(0).getChildAt(1) as ViewGroup).getChildAt(2).visibility)   // a folytatás sávja
        // The Sorozatok tab is expected to list exactly the two series.
        a.ful("Sorozatok"); varj { a.sorok() == listOf("Határvidék", "Mesék a padlásról") }
        // Clicking a series row starts its page.
        a.sor(0).performClick()
        // The started intent carries the series id, 9 here.
        assertEquals(9, shadowOf(a).nextStartedActivity.getIntExtra("id", 0))
        // egy sorozat nézettsége minden részével; utána, megerősítve, mindenkié
        a.sor(0).requestFocus()
        // Deleting the series' watch data must remove both its nezve-9 and sorozat-9 keys.
        a.menu("Nézettség törlése: Határvidék")
        // Both keys of the series must be gone from the store.
        varj { !pr.contains("nezve-9") && !pr.contains("sorozat-9") }
        // The delete-all item asks for confirmation, and igen accepts it.
        a.menu("Összes nézettség törlése"); igen()
        // Without any resume data the Folytatás tab is gone.
        varj { a.fulek() == listOf("Mind", "Filmek", "Sorozatok", "Rajzfilmek", "Dokumentumfilmek") }
        // Keys of other items (poz-3, latta-2) must be removed as well.
        assertFalse(pr.contains("poz-3") || pr.contains("latta-2"))
    }

    /**
     * Video search in each mode, the person list and person page, genre and decade filters with
     * their summary line, and switching between grid and list views.
     */
    @Test
    fun videoKeresesSzurokNezetek() {
        // No seeded data here, so only the default catalogue is used.
        val a = nyit("video").get()
        // Any loaded row is enough before the search is opened.
        varj { a.sorok().isNotEmpty() }
        // Opens the search bar with its mode buttons.
        a.findViewById<View>(R.id.kereso_gomb).performClick()
        // A search mode is chosen by clicking the keres_modok button with that exact label.
        fun mod(m: String) = a.gombja(R.id.keres_modok, m).performClick()
        // The default mode matches titles: "hatar" finds "Határvidék".
        a.keres("hatar"); varj { a.sorok() == listOf("Határvidék") }
        // In year mode "199" acts as a prefix that only the 1990s film matches.
        mod("Év"); a.keres("199"); varj { a.sorok() == listOf("Régi idők mozija") }
        // Genre mode keeps the catalogue's newest-first order among the matches.
        mod("Műfaj"); a.keres("krimi"); varj { a.sorok() == listOf("Határvidék", "Az utolsó vonat") }
        // személykeresés: a legtöbb filmes elöl, a választott személy filmjei
        mod("Színész"); a.keres("i")
        // Each name containing "i" is listed, the person with the most films first.
        varj { a.sorok() == listOf("Pálffy Noémi", "Szilágyi Réka", "Oláh Dániel", "Andrei Popescu", "Mark Ellison") }
        // The second line of a person row holds the film count.
        assertEquals("4 film", a.sorSzoveg(0, 1))
        // Clicking a person replaces the list with that person's films.
        a.sor(0).performClick()
        varj { a.sorok() == listOf("Nyári zápor", "Mesék a padlásról", "A kis világítótorony", "Hajnali kávé") }
        // The person's name appears in szemely_sor while their films are listed.
        assertEquals("Pálffy Noémi", a.szoveg(R.id.szemely_sor))
        // Director mode also lists people, here only one name.
        mod("Rendező"); a.keres("varga"); varj { a.sorok() == listOf("Varga Levente") }
        // Clearing the query alone is not enough; the menu item resets filters and the person
        // selection too, bringing back all 10 items.
        a.keres(""); a.menu("✕  Keresés és szűrők törlése"); varj { a.lista().adapter!!.itemCount == 10 }
        // Once everything is cleared, the person line is no longer shown.
        assertFalse(a.findViewById<View>(R.id.szemely_sor).isShown)
        // műfaj és évtized szűrő, majd mindent törlő pont
        a.findViewById<View>(R.id.mufaj_gomb).performClick(); dialog("Dráma")
        // The menu item label shows the current decade filter, "Mind" while none is set.
        a.menu("Év: Mind")
        // dialog(null) only reads the items, so the same dialog is still open for the choice on
        // the next line.
        assertEquals(listOf("Mind", "2020-es évek", "2010-es évek", "2000-es évek", "1990-es évek"), dialog(null))
        // Picks from the decade dialog that is still open.
        dialog("1990-es évek")
        // Dráma combined with the 1990s leaves a single film.
        varj { a.sorok() == listOf("Régi idők mozija") }
        // The summary joins each active filter and the match count with "  ·  " and points to ☰
        // for clearing.
        assertEquals("Műfaj: Dráma  ·  Év: 1990-es évek  ·  Találatok: 1   (törlés: ☰)", a.szoveg(R.id.szuro))
        // The same clear item also resets the genre and decade filters.
        a.menu("✕  Keresés és szűrők törlése"); varj { a.lista().adapter!!.itemCount == 10 }
        // With no filter left, the summary line is hidden.
        assertFalse(a.findViewById<View>(R.id.szuro).isShown)
        // nézetek: rács, lista képpel
        a.menu("Nézet: rács"); varj { a.lista().layoutManager is GridLayoutManager && a.sorok().isNotEmpty() }
        // In list-with-image view, child 0 of a row (the image) is shown.
        a.menu("Nézet: lista, kicsiben a képpel"); varj { a.lista().layoutManager !is GridLayoutManager && a.sor(0).getChildAt(0).isShown }
    }

    /**
     * Opening the browser on a person, then loading it while the stub's portal command has
     * le=true.
     */
    @Test
    fun szemelyreNyitvaEsHibaval() {
        // The "szemely" and "szemely_nev" extras are the ones FilmTest sees a cast card send.
        val a = nyit("video") { putExtra("szemely", 111).putExtra("szemely_nev", "Mark Ellison") }.get()
        // Only that person's two films are expected in the list.
        varj { a.sorok() == listOf("Az utolsó vonat", "Csillagpor") }
        // The person line shows the name taken from the intent.
        assertEquals("Mark Ellison", a.szoveg(R.id.szemely_sor))
        // The stub's portal command is sent with le=true before a second browser loads its list.
        Stub.parancs("portal", JSONObject().put("le", true))
        // The finally block sends le=false even if the check fails, so later tests get the normal
        // stub.
        try {
            // A fresh browser loads its list under the changed stub state.
            val b = nyit("video").get()
            // Child 1 of lista_doboz is the text view that holds the load error message.
            varj { (b.findViewById<ViewGroup>(R.id.lista_doboz).getChildAt(1) as TextView).text == "A lista most nem tölthető be." }
        } finally { Stub.parancs("portal", JSONObject().put("le", false)) }
    }

    /**
     * Radio mode: genre tabs, name search, launching a station with its tab's list, and the
     * favourites tab with its removal menu.
     */
    @Test
    fun radiok() {
        // The controller is kept so that the activity can be paused and resumed later.
        val c = nyit("radio"); val a = c.get()
        // The first tab's three stations are listed before any filter is applied.
        varj { a.sorok() == listOf("Dallam Rádió", "Sláger FM", "Szivárvány Rádió") }
        // Radio mode has no "Mind" tab; the first genre is selected from the start.
        assertEquals(listOf("Pop, slágerek", "Hír, beszélgetés", "Rock"), a.fulek())
        a.findViewById<View>(R.id.kereso_gomb).performClick()
        // Only "Vasút Rock" matches, although the Rock tab also holds "Garázs Rádió", so the
        // search is expected to look at names, not genres.
        a.keres("rock"); varj { a.sorok() == listOf("Vasút Rock") }
        // The query is cleared first so that the Rock tab shows its full list.
        a.keres(""); a.ful("Rock"); varj { a.sorok() == listOf("Vasút Rock", "Garázs Rádió") }
        // Clicking the second row of the Rock tab starts playback.
        a.sor(1).performClick()
        // The started activity receives the stations of the current tab.
        shadowOf(a).nextStartedActivity.let {
            // Stations play in RadioActivity.
            assertEquals(RadioActivity::class.java.name, it.component!!.className)
            // Only the visible tab's stations are sent, as JSON objects with "nev", in list order.
            assertEquals(listOf("Vasút Rock", "Garázs Rádió"), JSONArray(it.getStringExtra("lista")).let { l -> (0 until l.length()).map { l.getJSONObject(it).getString("nev") } })
            // The index matches the clicked row, 1 here.
            assertEquals(1, it.getIntExtra("index", -1))
        }
        // a hallgatott rádiók a kedvencek fülén; egy, majd megerősítve mind törölhető
        Folyt.radioHallgat(app, JSONObject().put("id", "garazs").put("nev", "Garázs Rádió"))
        // This station is recorded after Garázs Rádió and is listed first below.
        Folyt.radioHallgat(app, JSONObject().put("id", "korzo").put("nev", "Korzó Rádió"))
        // Pause and resume make the activity pick up the stations recorded while it was open.
        c.pause().resume()
        // The most recently recorded station is first, and each title gets a "⭐ " prefix.
        a.ful("⭐  Kedvencek"); varj { a.sorok() == listOf("⭐ Korzó Rádió", "⭐ Garázs Rádió") }
        // The favourites tab shows its own explanation in the filter line.
        assertEquals("Legutóbb hallgatott rádiók   (törlés: ☰)", a.szoveg(R.id.szuro))
        // Focuses the first favourite so that the menu offers removing that station.
        a.sor(0).requestFocus()
        // The menu holds only the remove item for the focused station and the remove-all item.
        assertEquals(listOf("Eltávolítás a kedvencek közül: Korzó Rádió", "Összes kedvenc törlése"), a.menu("Eltávolítás a kedvencek közül: Korzó Rádió"))
        // After removal, only the other favourite is left.
        varj { a.sorok() == listOf("⭐ Garázs Rádió") }
        // Removing all favourites needs the confirmation accepted by igen.
        a.menu("Összes kedvenc törlése"); igen()
        // With no favourites left, the Kedvencek tab disappears.
        varj { a.fulek() == listOf("Pop, slágerek", "Hír, beszélgetés", "Rock") }
    }
}
