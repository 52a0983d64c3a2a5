/*
 * Robolectric tests for FilmActivity, showing film 3 and series 9, and for VodActivity started
 * from a series episode row. Watch state is written to Profil.prefs as poz-, latta- and sorozat-
 * keys, and then pause and resume make the page rebuild, so the button labels reflect the new
 * state. The vod test also checks that Forras.film chooses the media URI by the "minoseg" value in
 * the "tvx" preferences. It then follows playback: position saving on stop, resuming from the
 * saved point, the watched threshold, and the automatic next episode. Teardown shuts down each
 * controller in nyitott in build order and resets the codec shadows.
 */
package net.lannodor.tvx

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

import java.time.Duration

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
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

// Film- és sorozatoldal, VOD-lejátszó a stub ellen (a stub filmje 4 × 1 s szegmens).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class FilmTest {
    /**
     * A getter, so each access asks RuntimeEnvironment for the application again.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access calls Profil.prefs again rather than keeping one store.
     */
    private val pr get() = Profil.prefs(app)
    /**
     * Both the FilmActivity and the VodActivity controllers are added here.
     */
    private val nyitott = mutableListOf<ActivityController<out Activity>>()

    /**
     * Runs before each test; this class does not set the leanback feature as the other test
     * classes do.
     */
    @Before fun elo() { dekoderek(); aktival(app) }
    @After fun utana() {
        // Shut down in build order, unlike BongeszoTest's reversed order.
        nyitott.forEach { it.pause().stop().destroy() }
        ShadowMediaCodecList.reset(); ShadowMediaCodec.clearCodecs()
    }

    /**
     * The page to show is chosen only by the "id" extra.
     */
    private fun film(id: Int) = Robolectric.buildActivity(FilmActivity::class.java,
        Intent(app, FilmActivity::class.java).putExtra("id", id)).setup().also { nyitott += it }
    /**
     * Returns every child of the container, whatever its type; gombok and the season checks cast
     * them to TextView.
     */
    private fun Activity.sor(id: Int) = findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
    /**
     * Labels of the play buttons, in the order they appear.
     */
    private fun Activity.gombok() = sor(R.id.gombok).map { (it as TextView).text.toString() }
    /**
     * Plain String text of a TextView, used for title, meta and status checks.
     */
    private fun Activity.szoveg(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun filmOldal() {
        // The controller is kept so that the page can be rebuilt with pause and resume after the
        // prefs change.
        val c = film(3); val a = c.get()
        // A két kép külön szálon jön: mindkettőre várunk.
        varj(5000) { a.gombok() == listOf("▶  Lejátszás") && listOf(R.id.hatterkep, R.id.borito).all { a.findViewById<ImageView>(it).drawable != null } }
        // Main title shown for film 3.
        assertEquals("Az utolsó vonat", a.szoveg(R.id.cim))
        // Original title line.
        assertEquals("The Last Train", a.szoveg(R.id.eredeti))
        // The meta line joins category, year, length, genres, rating and available qualities with
        // "  ·  ".
        assertEquals("Filmek  ·  2015  ·  1:52:00  ·  Thriller, Krimi  ·  ★ 7.1  ·  HD / 4K", a.szoveg(R.id.meta))
        // 30 mp után folytatás + elejétől, végignézve újra.
        pr.edit().putInt("poz-3", 125).apply(); c.pause().resume()
        // poz-3 = 125 seconds is shown as 2:05 (2 × 60 + 5), together with a restart button.
        varj(5000) { a.gombok() == listOf("▶  Folytatás (2:05)", "⟲  Elejétől") }
        // The progress bar shows because a position is saved.
        assertTrue(a.findViewById<Sav>(R.id.sav).isShown)
        // Once latta-3 is set, only the replay button remains, although poz-3 = 125 is still
        // stored.
        pr.edit().putBoolean("latta-3", true).apply(); c.pause().resume()
        // A watched film offers only a replay button.
        varj(5000) { a.gombok() == listOf("▶  Újra") }
        // Szereplő-kártya: a videoklub az illetőre szűrve.
        (a.findViewById<View>(R.id.szemelyek).mind().first { (it as? TextView)?.text == "Mark Ellison" }.parent as View).performClick()
        // The cast card starts the browser in video mode, filtered to that person.
        val i = shadowOf(a).nextStartedActivity
        // The cast card opens BongeszoActivity.
        assertEquals(BongeszoActivity::class.java.name, i.component!!.className)
        // These are the same extras that szemelyreNyitvaEsHibaval builds itself.
        assertEquals(listOf("video", 111, "Mark Ellison"), listOf(i.getStringExtra("mod"), i.getIntExtra("szemely", 0), i.getStringExtra("szemely_nev")))
    }

    @Test
    fun sorozatOldal() {
        // Series 9 is shown with no seeded watch state.
        val c = film(9); val a = c.get()
        // With no progress stored, playback starts at the first episode of the first season.
        varj(5000) { a.gombok() == listOf("▶  Lejátszás: S01E01") }
        // The meta line counts seasons and episodes over all seasons, specials included.
        assertTrue(a.szoveg(R.id.meta).contains("3 évad, 6 rész"))
        // One button per season, followed by the specials.
        assertEquals(listOf("1. évad", "2. évad", "Különkiadások"), a.sor(R.id.evadok).map { (it as TextView).text.toString() })
        // The first season is selected at first and lists its three episodes.
        assertEquals(3, a.sor(R.id.reszek).size)
        // Az első rész végignézve: a következő rész jön, a sorában ✓.
        pr.edit().putInt("sorozat-9", 911).putBoolean("latta-911", true).apply(); c.pause().resume()
        // sorozat-9 = 911 with latta-911 set moves the main button on to the next episode, S01E02.
        varj(5000) { a.gombok() == listOf("▶  Következő: S01E02") }
        // The row of the watched episode carries a trailing ✓.
        assertTrue(a.sor(R.id.reszek)[0].mind().any { (it as? TextView)?.text?.endsWith("✓") == true })
        // The third season button (Különkiadások) replaces the episode rows with that season's
        // single episode.
        a.sor(R.id.evadok)[2].performClick()
        // The title in each episode row is its first TextView.
        assertEquals(listOf("1. A forgatás kulisszái"), a.sor(R.id.reszek).map { (it.mind().first { v -> v is TextView } as TextView).text.toString() })
    }

    @Test
    fun vod() {
        // Mentett 4K minőség helyett az alapváltozat.
        app.getSharedPreferences("tvx", 0).edit().putString("minoseg", "4K").apply()
        // A saved "4K" gives the variant segment /11/ in film 1's URI.
        assertTrue(Forras.film(app, 1).item!!.localConfiguration!!.uri.toString().contains("/film/1/11/s/"))
        // A mentett nem-4K minőség változata.
        app.getSharedPreferences("tvx", 0).edit().putString("minoseg", "SD").apply()
        // A saved "SD" gives a different variant segment, /12/.
        assertTrue(Forras.film(app, 1).item!!.localConfiguration!!.uri.toString().contains("/film/1/12/s/"))
        // Sorozatrész a sorából, a mentett 1. másodperctől.
        pr.edit().putInt("poz-912", 1).apply()
        // Opens series 9 so that VodActivity is started the same way an episode row click starts
        // it.
        val f = film(9).get()
        // All three episode rows must be present before row 1 is clicked.
        varj(5000) { f.sor(R.id.reszek).size == 3 }
        // Row 1 is episode 912, as the URI check below confirms.
        f.sor(R.id.reszek)[1].performClick()
        // VodActivity is built from the exact intent that FilmActivity started, so it gets the
        // same extras a real click would.
        val c = Robolectric.buildActivity(VodActivity::class.java, shadowOf(f).nextStartedActivity).setup().also { nyitott += it }
        // Every playback check below goes through this activity.
        val a = c.get()
        // The !! makes the test fail at once if the PlayerView has no player.
        fun p() = a.findViewById<PlayerView>(R.id.kep).player!!
        // currentMediaItem can be null, in which case the text "null" is compared.
        fun uri() = p().currentMediaItem?.localConfiguration?.uri.toString()
        // Ready alone is not enough; a selected video track shows that the media was actually
        // parsed.
        fun kesz() = p().playbackState == Player.STATE_READY && p().currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)
        // Playback must reach a ready state before the position is read.
        varj { kesz() }
        // A saved poz-912 of 1 starts playback at about 1000 ms; the upper bound leaves room for
        // playback that has already happened.
        assertTrue(p().currentPosition in 1000..1900)
        // The URI contains the episode id 912 and its variant segment.
        assertTrue(uri().contains("/film/912/9121/s/"))
        // Exactly one text track must be selected, and its language is expected to be "hu".
        val felirat = p().currentTracks.groups.single { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
        // The selected subtitle format carries the language code.
        assertEquals("hu", felirat.getTrackFormat(0).language)
        // Leállításkor mentett pozíció; 93 % fölött megnézett.
        varj { p().currentPosition >= 2000 }
        // Pausing the player before stopping the activity keeps the position at the moment of the
        // stop.
        p().pause(); c.pause().stop()
        // A stop after 2000 ms is expected to store 2, so the saved position is in whole seconds.
        assertEquals(2, pr.getInt("poz-912", 0))
        // 2 s of the 4 s film is 50 %, below the watched threshold.
        assertFalse(pr.getBoolean("latta-912", false))
        // Visszatéréskor onnan folytatja, ahol leállt, nem a kapott kezdőponttól.
        c.restart().resume(); varj { kesz() }
        // The position is expected around 2000 ms, not the 1000 ms start point from the intent.
        assertTrue(p().currentPosition in 2000..2900)
        // 3800 ms of 4000 ms is 95 %, above the 93 % threshold.
        p().seekTo(3800); varj { kesz() && p().currentPosition >= 3800 }
        // This stop is what saves the new position and the watched flag.
        p().pause(); c.pause().stop()
        // Stopping above the threshold sets latta-912.
        assertTrue(pr.getBoolean("latta-912", false))
        // A végén 3 mp múlva a következő rész indul, és az lesz a folytatandó.
        c.restart().resume(); varj { kesz() }
        // The episode must finish before the next one can start.
        varj { p().playbackState == Player.STATE_ENDED }
        // At the end, the status text announces the next episode.
        assertEquals(t("Következő rész…"), a.szoveg(R.id.allapot))
        // 2800 ms is still inside the 3-second wait, so the status text must remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800))
        // The status text is still shown at 2800 ms.
        assertEquals(t("Következő rész…"), a.szoveg(R.id.allapot))
        // After the wait, the next episode, 913, plays.
        varj { uri().contains("/film/913/") && kesz() }
        // The episode that started automatically becomes the series' current episode in sorozat-9.
        assertEquals(913, pr.getInt("sorozat-9", 0))
    }
}
