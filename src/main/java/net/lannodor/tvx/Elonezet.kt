package net.lannodor.tvx

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import java.util.concurrent.Executors

import org.json.JSONArray

// Kis előnézeti lejátszó: tévécsatornát vagy filmet játszik egy PlayerView-ban,
// és amíg fut, percenként megújítja a nézést a szerveren.
@SuppressLint("UnsafeOptInUsageError")
class Elonezet(
    private val ctx: Context,
    private val pv: PlayerView,
    private val allapot: TextView,
    private val uzenetek: (JSONArray?) -> Unit,
    private val valtozott: (fut: Boolean) -> Unit,
) {
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val halo = Executors.newSingleThreadExecutor()

    // A JELENLEG adott csatorna: "tv:<id>" | "film:<id>" — üres, ha nem
    var mit = ""
        private set
    private var sorozat = 0  // ha sorozat-rész van éppen: a sorozat id-je

    /**
     * Replaced by renewal replies and start results; the data source reads it through a lambda.
     */
    @Volatile private var jegy = ""   // az utolsó átirányító token
    /**
     * Each start or stop increments it; a background result whose captured value differs is
     * dropped.
     */
    @Volatile private var gen = 0     // indítás-generáció (a régi roham ne írjon)

    val fut get() = mit.isNotEmpty()

    private fun lejatszo(): ExoPlayer {
        player?.let { return it }
        // A lambda rather than the current value is passed, so a later jegy change needs no new
        // player.
        val p = ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(Forras.adatforras({ jegy })))
            .setLoadControl(Forras.gyorsBetoltes())
            .build()
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) kiir(null)
                if (state == Player.STATE_BUFFERING) kiir(t("Töltés…"))
            }
            override fun onPlayerError(error: PlaybackException) {
                kiir(t("Most nem játszható le."))
            }
        })
        pv.player = p
        return p.also { player = it }
    }

    private fun kiir(s: String?) {
        allapot.text = s ?: ""
        allapot.visibility = if (s == null) View.GONE else View.VISIBLE
    }

    // ── Tv-csatorna indítása ─────────────────────────────────────────
    fun tv(id: String, nev: String) {
        // Must run before indit() changes mit, or the outgoing film's position is lost.
        mentes()
        Folyt.tvNezes(ctx, id)
        indit("tv:$id", nev, 0)
    }

    // ── Film / sorozat-rész indítása (kezdő pozícióval, mp-ben) ──────
    // sorozatId > 0: a film egy sorozat része
    fun film(id: Int, cim: String, kezdMp: Int, sorozatId: Int = 0) {
        mentes()
        // Set after mentes(), so the outgoing part is still recorded under its own series.
        sorozat = sorozatId
        indit("film:$id", cim, kezdMp)
    }

    // A futó film pozíciójának mentése a profil beállításaiba (15 mp után),
    // a végéhez közel megnézettnek jelölve; sorozatnál az utolsó részt is.
    private fun mentes() {
        val p = player ?: return
        // Tv channels ("tv:<id>") give no integer here, so only films are saved.
        val fid = mit.removePrefix("film:").toIntOrNull() ?: return
        // An unknown duration or under 15 seconds of play saves nothing.
        if ((p.duration <= 0) || p.currentPosition < 15000) return
        Profil.prefs(ctx).edit().apply {
            putInt("poz-$fid", (p.currentPosition / 1000).toInt())
            // Past 93% counts as watched: a 100-minute film after 93 minutes.
            if (p.currentPosition > p.duration * 0.93) putBoolean("latta-$fid", true)
            if (sorozat > 0) putInt("sorozat-$sorozat", fid)   // a sorozat utoljára nézett része
            apply()
        }
        Folyt.jelol(ctx, if (sorozat > 0) sorozat else fid)
    }

    private fun indit(m: String, nev: String, kezdMp: Int) {
        // A later tv(), film() or leall() invalidates this fetch; the tv lookup also polls it to
        // give up early.
        gen++
        val gen = gen
        val elott = fut
        mit = m
        // Only a start from idle silences music and reports running; switching channels does not.
        if (!elott) { Zene.csend(true); valtozott(true) }
        player?.stop()
        pv.visibility = View.VISIBLE
        kiir("$nev\n" + t("Indul…"))
        // Clears any pending renewal so only one one-minute loop exists.
        handler.removeCallbacks(megujito)
        handler.postDelayed(megujito, 60_000)
        halo.execute {
            val eredmeny = if (m.startsWith("tv:"))
                Forras.elo(m.substringAfter(':')) { gen == this@Elonezet.gen }
            else
                Forras.film(ctx, m.substringAfter(':').toInt())
            handler.post {
                if (gen != this.gen) return@post   // közben új indítás jött
                if (eredmeny.jegy.isNotEmpty()) jegy = eredmeny.jegy
                uzenetek(eredmeny.uzenetek)
                val item = eredmeny.item
                if (item == null) { kiir(eredmeny.hiba ?: t("Most nem játszható le.")); return@post }
                lejatszo().apply {
                    // Seconds to milliseconds, 90 → 90000; zero or less keeps the default start
                    // position.
                    setMediaItem(item, if (kezdMp > 0) kezdMp * 1000L else C.TIME_UNSET)
                    prepare()
                    playWhenReady = true
                }
            }
        }
    }

    // A lejátszó jelenlegi pozíciója másodpercben
    fun poz(): Int = ((player?.currentPosition ?: 0L) / 1000).toInt()

    private val megujito = object : Runnable {
        override fun run() {
            val m = mit
            if (m.isEmpty()) return
            mentes()
            halo.execute {
                val r = Api.nez(m)
                handler.post {
                    // Also true after leall(), since mit is then empty.
                    if (m != mit) return@post   // közben más csatorna lett
                    if (r.ok) {
                        // The token is the part of "alap" after "/t/".
                        jegy = r.json!!.optString("alap").substringAfter("/t/")
                        uzenetek(r.json!!.optJSONArray("uzenetek"))
                    } else if (r.kod == 403 || r.kod == 401) {
                        leall(); kiir(r.hiba)
                    }
                }
            }
            // Repeats every 60 seconds until leall() removes it or mit is empty.
            handler.postDelayed(this, 60_000)
        }
    }

    // Leállítja és elengedi a lejátszót; ha futott, a szerveren is lezárja a nézést.
    fun leall(zeneVissza: Boolean = true) {
        // Needs the player, so it runs before release().
        mentes()
        // Stops an in-flight start from bringing playback back after the stop.
        gen++
        val volt = fut
        mit = ""
        handler.removeCallbacks(megujito)
        player?.release()
        player = null
        pv.player = null
        pv.visibility = View.INVISIBLE
        kiir(null)
        // The server call, music and callback only follow a running session.
        if (volt) {
            halo.execute { Api.leall() }
            if (zeneVissza) Zene.csend(false, ctx) else Zene.csend(false)
            valtozott(false)
        }
    }

    // A képernyő bezárásakor: a háttérszál a sorban állók után leáll.
    fun bezar() = halo.shutdown()
}
