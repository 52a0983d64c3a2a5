/*
 * Plays a list of TV channels passed in the intent as JSON with an ExoPlayer HLS pipeline,
 * switching channels by key presses or through a phone control layer. onStart builds the player
 * and starts the first channel, and onStop releases it and stops pending work. Each start (indit)
 * asks the API for a base address and a token, starts the stream, polls the playlist and then
 * hands the URL to the player on the main thread. A generation counter shared by the main thread
 * and the single network thread lets stale background work discard its results after a channel
 * switch or stop.
 */
package net.lannodor.tvx

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView

import java.util.concurrent.Executors

import org.json.JSONArray

class LejatszoActivity : Activity() {

    /**
     * Set only when Felulet.telefon reports a phone layout; when null, the TextView overlays and
     * key handling below are used instead.
     */
    private var tel: TelefonVezerlo? = null

    private lateinit var uz: Uzenetek

    private lateinit var csatornak: JSONArray
    private var i = 0
    private var p: ExoPlayer? = null


    private val h = Handler(Looper.getMainLooper())
    private val halo = Executors.newSingleThreadExecutor()

    /**
     * Current access token path segment; written from the network thread and read by the
     * data-source resolver while segments load, hence volatile.
     */
    @Volatile private var jegy = ""
    /**
     * Incremented by each indit and by onStop; background tasks capture it and drop their result
     * when it no longer matches.
     */
    @Volatile private var generacio = 0

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        setContentView(R.layout.activity_lejatszo)

        Nyelv.init(this)
        Nyelv.fa(window.decorView)


        uz = Uzenetek(this, findViewById<FrameLayout>(R.id.uzenet_reteg), true)

        csatornak = JSONArray(intent.getStringExtra("csatornak") ?: "[]")
        i = intent.getIntExtra("index", 0)

        // When the programme guide refreshes, redraws the info overlay only if it is currently
        // visible, and refreshes the phone controls if present.
        Epg.frissit {
            if (findViewById<TextView>(R.id.info).visibility == View.VISIBLE) info()
            tel?.frissit()
        }

        if (Felulet.telefon(this)) {
            tel = TelefonVezerlo(
                this,
                findViewById<PlayerView>(R.id.kep),
                csatornak,
                ::i,
                { erre ->
                    if (erre != i) {
                        // Same steps as valt but with an absolute index: remembers the channel as
                        // the last watched, clears the retry count and restarts playback.
                        i = erre
                        Profil.prefs(this).edit().putString("utolso", csatorna().optString("id")).apply()
                        ujraprobal = 0
                        indit()
                    }
                },
                { d -> valt(d) },
                { p },
            )
        }
    }

    override fun onConfigurationChanged(c: Configuration) {
        super.onConfigurationChanged(c)
        tel?.elrendez()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (tel?.vissza() == true) return
        super.onBackPressed()
    }

    /**
     * Hides the info overlay; info() reposts it to restart the timeout.
     */
    private val infoEl = Runnable { findViewById<TextView>(R.id.info).visibility = View.GONE }

    override fun onStart() {
        super.onStart()

        val ds = DefaultHttpDataSource.Factory()
            .setUserAgent("tvx-android/${BuildConfig.VERSION_NAME}")
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)

        // Rewrites every stream request so the path segment after the token prefix is the latest
        // jegy, letting a token refreshed by megujit apply to later segment loads without
        // restarting playback.
        val src = HlsMediaSource.Factory(ResolvingDataSource.Factory(ds) { spec ->
            val u = spec.uri.toString()
            if (jegy.isNotEmpty() && u.startsWith("https://stream.example/t/"))
                spec.withUri(Uri.parse(Regex("^(" + Regex.escape("https://stream.example") + "/t/)[^/]+/").replace(u, "\$1$jegy/")))
            else spec
        })

        val pl = ExoPlayer.Builder(this).setMediaSourceFactory(src).setLoadControl(Forras.gyorsBetoltes()).build()
        findViewById<PlayerView>(R.id.kep).player = pl
        pl.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                // Reaching READY clears both the status text and the retry count, so a later error
                // gets three fresh retries.
                if (s == Player.STATE_READY) { allapot(null); ujraprobal = 0 }
                if (s == Player.STATE_BUFFERING) allapot(t("Kapcsolódás…"))
            }
            override fun onPlayerError(e: PlaybackException) {
                // Retries with growing delays of 2, 4 and 6 seconds; a fourth consecutive error
                // shows the final message instead.
                if (ujraprobal++ < 3) {
                    allapot(t("Újrakapcsolódás…"))
                    h.postDelayed({ indit() }, 2000L * ujraprobal)
                } else allapot(t("Az adás most nem érhető el.\nPróbáljon egy másik csatornát."))
            }
        })
        p = pl
        indit()

        // Renews the token every 60 seconds by reposting itself; onStop removes it with all other
        // callbacks.
        h.postDelayed(object : Runnable { override fun run() { megujit(); h.postDelayed(this, 60000L) } }, 60000L)

    }

    override fun onStop() {
        super.onStop()
        h.removeCallbacksAndMessages(null)
        p?.release(); p = null
        // Invalidates any indit or poll still running on the network thread so it cannot touch the
        // released player.
        generacio++
        halo.execute { Api.leall() }
    }

    override fun onDestroy() { super.onDestroy(); halo.shutdown() }

    private var ujraprobal = 0

    private fun csatorna() = csatornak.getJSONObject(i)

    private fun allapot(sz: String?) {
        findViewById<TextView>(R.id.allapot).apply {
            text = sz ?: ""
            visibility = if (sz == null) View.GONE else View.VISIBLE
        }
    }

    private fun info() {
        // On a phone the phone controls show channel details instead of the overlay.
        tel?.let { it.frissit(); return }
        val sor = Epg.ketSor(csatorna().optString("id"))
        findViewById<TextView>(R.id.info).apply {
            text = android.text.SpannableStringBuilder(
                "${i + 1}  ${csatorna().optString("nev")}"
            ).apply { if (sor != null) {
                val k = length
                append("\n").append(sor)
                setSpan(android.text.style.RelativeSizeSpan(0.72f), k, length, 0)
                setSpan(android.text.style.ForegroundColorSpan(Color.parseColor("#FF94A3B8")), k, length, 0)
            } }
            visibility = View.VISIBLE
        }
        // Keeps the overlay longer when a programme line is shown: 6 s instead of 4 s.
        h.removeCallbacks(infoEl); h.postDelayed(infoEl, if (sor != null) 6000L else 4000L)
    }

    private fun indit() {
        val gen = ++generacio
        val gid = csatorna().optString("id")
        Folyt.tvNezes(this, gid)
        info()
        allapot(t("Indul…"))
        p?.stop()
        halo.execute {
            val r = Api.nez("tv:$gid")
            if (!r.ok) { h.post { if (gen == generacio) allapot(r.hiba) }; return@execute }
            val j = r.json!!
            val alap = j.optString("alap")
            // Token is everything after the first "/t/" of the base address.
            jegy = alap.substringAfter("/t/")
            h.post { uz.mutat(j.optJSONArray("uzenetek")) }
            val az = Api.hiv("$alap/api/indit/$gid", auth = false)
            val hls = az.json?.optString("hls")
            if (!az.ok || hls.isNullOrEmpty()) {
                h.post { if (gen == generacio) allapot(String.format(t("Az adás most nem indítható (%d)."), az.kod)) }
                return@execute
            }
            val teljes = alap + hls
            // Legfeljebb 40 próbálkozás 250 ms-onként, amíg a folyam elérhetővé válik
            for (n in 0 until 40) {
                if (gen != generacio) return@execute
                val e = Api.hiv(teljes, auth = false, ido = 5000)
                // A playlist listing .ts segments counts as ready; if all 40 tries fail the URL is
                // still handed to the player.
                if (e.ok && e.szoveg.contains(".ts")) break
                Thread.sleep(250)
            }
            // Player calls must run on the main thread, and only if no newer start or stop has
            // happened meanwhile.
            h.post {
                if (gen != generacio) return@post
                p?.apply { setMediaItem(MediaItem.fromUri(teljes)); prepare(); playWhenReady = true }
            }
        }
    }

    /**
     * Refreshes token and messages for the current channel; on a 401 or 403 answer playback is
     * stopped and the error shown.
     */
    private fun megujit() {
        val gid = csatorna().optString("id")
        halo.execute {
            val r = Api.nez("tv:$gid")
            h.post {
                if (r.ok) { jegy = r.json!!.optString("alap").substringAfter("/t/"); uz.mutat(r.json!!.optJSONArray("uzenetek")) }
                else if (r.kod == 403 || r.kod == 401) { p?.stop(); allapot(r.hiba) }
            }
        }
    }

    private fun valt(d: Int) {
        if (csatornak.length() == 0) return
        // Adding the length keeps the sum non-negative before the modulo: with 5 channels, i=0 and
        // d=-1 gives (0-1+5)%5 = 4, wrapping to the last channel.
        i = (i + d + csatornak.length()) % csatornak.length()
        Profil.prefs(this).edit().putString("utolso", csatorna().optString("id")).apply()
        ujraprobal = 0; indit()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (uz.gomb(event)) return true
        if (event.action == KeyEvent.ACTION_DOWN) when (event.keyCode) {
            // DPAD_UP moves to the previous channel and DPAD_DOWN to the next, matching
            // CHANNEL_DOWN and CHANNEL_UP.
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_UP -> { valt(-1); return true }
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_DOWN -> { valt(+1); return true }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_INFO -> { info(); return true }
        }
        return super.dispatchKeyEvent(event)
    }
}
