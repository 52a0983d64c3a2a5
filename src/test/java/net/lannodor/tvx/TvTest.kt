/*
 * Checks TV mode on a 960×540 dp landscape television screen with leanback. Before each test the
 * shadow decoders are registered and the device is activated against the stub; titok identifies
 * the device in naplo queries to the stub's event log. Every opened controller goes into nyitott,
 * so @After can tear it down and reset the codecs even when an assertion fails. Waiting goes
 * through varj, and ugras moves the fake clock forward to trigger timed renewals.
 */
package net.lannodor.tvx

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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

// Műsorújság és élő lejátszó a stub ellen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvTest {
    /**
     * A getter, so each access returns the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val nyitott = mutableListOf<ActivityController<out Activity>>()
    private lateinit var titok: String

    @Before fun elo() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        dekoderek(); titok = aktival(app)
    }
    @After fun utana() {
        nyitott.forEach { it.pause().stop().destroy() }
        ShadowMediaCodecList.reset(); ShadowMediaCodec.clearCodecs()
    }

    /**
     * Returns the stub's logged events of one type for this device, as a list of JSON objects.
     */
    private fun naplo(tipus: String) = Stub.parancs("naplo", JSONObject().put("titok", titok).put("tipus", tipus))
        .getJSONArray("esemenyek").let { e -> (0 until e.length()).map { e.getJSONObject(it) } }

    @Test
    fun musorujsag() {
        val a = Robolectric.buildActivity(MusorujsagActivity::class.java,
            Intent(app, MusorujsagActivity::class.java).putExtra("csatorna", "kettes")).setup().also { nyitott += it }.get()
        // The first two RecyclerViews in depth-first view order are the channel list and the
        // schedule.
        val (csat, musor) = a.window.decorView.mind().filterIsInstance<RecyclerView>()
        // Finds the running programme's title TextView by its "● most" suffix and climbs two
        // parents to reach its row.
        fun fut() = musor.mind().firstOrNull { (it as? TextView)?.text?.endsWith("● " + t("most")) == true }?.parent?.parent as ViewGroup?
        varj { fut() != null }
        assertEquals(7, csat.adapter!!.itemCount)
        // Day headers carry a Long tag; the first two are the t() texts for today and tomorrow.
        assertEquals(listOf(t("Ma"), t("Holnap")), a.window.decorView.mind().filter { it.tag is Long }.take(2).map { (it as TextView).text })
        // A futó műsor: a címe, mellette a haladás.
        val most = System.currentTimeMillis() / 1000
        // Each schedule entry is [start, end, title] in epoch seconds. The running one has start ≤
        // now < end, so with [1000, 2000, "X"] and now 1500 the title is "X".
        val cim = Api.hiv("/api/epg/kettes").json!!.getJSONArray("musor").let { m -> (0 until m.length()).map { m.getJSONArray(it) } }
            .first { most >= it.getLong(0) && most < it.getLong(1) }.getString(2)
        assertTrue(fut()!!.mind().any { (it as? TextView)?.text == "$cim   ● " + t("most") })
        // Only the running row's second child is a visible Sav, so no other programme shows
        // progress.
        assertEquals(listOf(fut()!!.getChildAt(1)), musor.mind().filter { it is Sav && it.isShown })
        // Első koppintás: részletek; második: indul a lejátszó.
        fut()!!.performClick()
        varj { fut()!!.getChildAt(2).visibility == View.VISIBLE }
        fut()!!.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(LejatszoActivity::class.java.name, i.component!!.className)
        // The player receives the whole channel list plus index 1, the position of "kettes".
        assertEquals(7, JSONArray(i.getStringExtra("csatornak")).length())
        assertEquals(1, i.getIntExtra("index", -1))
        // A tegnapi műsor a mai fölött.
        musor.scrollToPosition(0)
        varj { (musor.getChildAt(0) as? TextView)?.text == t("Tegnap") }
        // Ékezet nélküli keresés.
        a.window.decorView.mind().filterIsInstance<EditText>().first().setText("erdely")
        // Typing the unaccented "erdely" must narrow the list to one channel.
        assertEquals(1, csat.adapter!!.itemCount)
    }

    @Test
    fun eloLejatszo() {
        val cs = Api.csatornak().tomb!!
        val c = Robolectric.buildActivity(LejatszoActivity::class.java, Intent(app, LejatszoActivity::class.java)
            .putExtra("csatornak", cs.toString()).putExtra("index", 0)).setup().also { nyitott += it }
        val a = c.get()
        val p = a.findViewById<PlayerView>(R.id.kep).player!!
        // The stream is playing only when the player is ready with both a video and an audio track
        // selected.
        fun szol() = p.playbackState == Player.STATE_READY && p.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO) &&
            p.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO)
        fun jegy() = naplo("nez").last().getString("jegy")
        // True if the stub logged a .ts segment request that carried ticket j.
        fun kerte(j: String) = naplo("folyam").any { it.getString("jegy") == j && it.getString("ut").endsWith(".ts") }
        varj { szol() }
        val elso = jegy()
        assertTrue(kerte(elso))
        // Ugrás a hamis órán; előtte valós szünet, hogy az élő lista is továbblépjen (különben az ExoPlayer beragadtnak látja).
        fun ugras(s: Long) { Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)) }
        // Percenkénti megújítás: a régi jegyű lejátszási lista kérései már az újjal mennek.
        ugras(60)
        // After 60 s on the fake clock a new ticket must appear in the log and be used for segment
        // requests.
        varj { jegy() != elso && kerte(jegy()) }
        // The media item keeps its original URI containing the first ticket, so renewal does not
        // rebuild it.
        assertTrue(p.currentMediaItem!!.localConfiguration!!.uri.toString().contains(elso))
        // Csatornaváltás körbe, az utolsó csatorna megjegyezve.
        fun gomb(k: Int) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))
        // Channel down from index 0 wraps around to the last channel, "csiri".
        gomb(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("csiri", Profil.prefs(app).getString("utolso", null))
        varj { szol() && naplo("nez").last().getString("mit") == "tv:csiri" }
        gomb(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("egyes", Profil.prefs(app).getString("utolso", null))
        // OK: szám, név, most és utána.
        val info = a.findViewById<TextView>(R.id.info)
        ugras(7)
        assertEquals(View.GONE, info.visibility)
        // OK shows three lines: number and name, then "Now" and "Next". format("") reduces each
        // template to its prefix, e.g. "Most: %s" becomes "Most: ".
        gomb(KeyEvent.KEYCODE_DPAD_CENTER)
        val sorok = info.text.split("\n")
        assertEquals(View.VISIBLE, info.visibility)
        assertEquals("1  Egyes", sorok[0])
        assertTrue(sorok[1].startsWith(t("Most: %s").format("")) && sorok[2].startsWith(t("Utána: %s").format("")))
        // A szolgáltatás megvonása után a megújításra 403: leáll a portál szövegével.
        Stub.parancs("eszkoz", JSONObject().put("titok", titok).put("szolgaltatasok", JSONArray().put("radio")))
        // The next renewal runs after only radio remains in the subscription, so the portal's
        // refusal text must appear.
        ugras(60)
        varj { a.findViewById<TextView>(R.id.allapot).text == "Az előfizetése ezt nem tartalmazza." }
        assertEquals(Player.STATE_IDLE, p.playbackState)
        // Leállításkor a munkamenet vége a portálon.
        nyitott.remove(c); c.pause().stop().destroy()
        varj { naplo("leall").isNotEmpty() }
    }

    @Test
    fun bezartKepernyokMunkaszalaLeall() {
        // Reads the private field n declared on class c through reflection.
        fun mezo(o: Any, c: Class<*>, n: String) = c.getDeclaredField(n).apply { isAccessible = true }.get(o)
        // Bezáráskor a képernyő háttérszála (a csatornalistán az előnézeté is) leáll, nem marad meg képernyőnként.
        for (k in listOf(FilmActivity::class.java, MainActivity::class.java, TelefonActivity::class.java, BongeszoActivity::class.java)) {
            val a = Robolectric.buildActivity(k, Intent(app, k).putExtra("id", 3)).setup().pause().stop().destroy().get()
            // Collects the "halo" executor of each activity, and for BongeszoActivity also the one
            // inside its Elonezet.
            val szalak = listOfNotNull(mezo(a, k, "halo"), (a as? BongeszoActivity)?.let { mezo(mezo(it, k, "elonezet"), Elonezet::class.java, "halo") })
            // awaitTermination returns true only if the executor was shut down and its tasks
            // finished within 10 s.
            for (h in szalak) assertTrue(k.simpleName, (h as ExecutorService).awaitTermination(10, TimeUnit.SECONDS))
        }
    }
}
