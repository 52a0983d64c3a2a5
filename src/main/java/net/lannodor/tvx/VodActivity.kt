/*
 * Plays a queue of video parts passed in the intent as a JSON array, starting at a given index and
 * offset, and moves on to the next part when one ends. onStart builds an ExoPlayer whose data
 * source reads jegy through a lambda, then indit fetches the part on the single halo thread and
 * hands the media item to the player on the main thread. A generation counter drops results that
 * arrive after a newer start or a stop. Progress goes to nprefs via mentes on stop, every minute
 * and before a quality change; on a phone the PlayerView controller replaces the custom OSD.
 */
package net.lannodor.tvx

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * VOD-lejátszás: a sor részeinek egymás utáni indítása, folytatás mentése,
 * üzenetek, felirat- és minőség-választás.
 */
class VodActivity : Activity() {

    private var player: ExoPlayer? = null
    /**
     * Raised by every indit and by onStop; a fetch result whose captured value no longer matches
     * is ignored.
     */
    private var gen = 0
    /**
     * Stays 0 until the first indit, so onStart uses 0 to tell a first start from a restart, and
     * mentes saves nothing while it is 0.
     */
    private var aktId = 0
    @Volatile private var jegy = ""    // a forrás kéréseihez használt jegy
    private lateinit var episodes: JSONArray
    private var episodeIndex = 0
    private lateinit var messages: Uzenetek
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so fetches, renewals and Api.leall run in the order they were
     * submitted.
     */
    private val halo: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * In this class prefs only holds the chosen quality under "minoseg", written from beallitasok.
     */
    private val prefs: SharedPreferences get() = getSharedPreferences("tvx", MODE_PRIVATE)
    private val nprefs: SharedPreferences get() = Profil.prefs(this)
    private val tel by lazy { Felulet.telefon(this) }

    private var minosegek = listOf<String>()       // a Forras adja
    private var minoseg = ""                       // az aktuálisan indított minőség

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod)
        Nyelv.init(this); Nyelv.fa(window.decorView)
        messages = Uzenetek(this, findViewById(R.id.uzenet_reteg), true)
        // Each entry is an object whose "id" and "cim" fields are read by indit.
        episodes = JSONArray(intent.getStringExtra("sor") ?: "[]")
        episodeIndex = intent.getIntExtra("index", 0)
        // The phone layout is built only when tel is true; otherwise the custom OSD and key
        // handling in this class are used.
        if (tel) telefonra()
    }

    /** ---- Telefonos felület: teljes képernyő, fekvő tájolás, vissza- és beállítás-gomb ---- */
    private lateinit var telVissza: TextView
    private lateinit var telMinoseg: TextView

    private fun telefonra() {
        val view = findViewById<PlayerView>(R.id.kep)
        // fekvő tájolás
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        view.useController = true
        view.controllerShowTimeoutMs = 3500     // ennyi tétlenség után rejtőzik a sáv
        view.setShowNextButton(false); view.setShowPreviousButton(false)
        view.setShowSubtitleButton(true)       // a felirat-listához
        // The buttons are added to the PlayerView's parent, so that parent must be a FrameLayout
        // that also holds uzenet_reteg.
        val reteg = view.parent as FrameLayout
        telVissza = telefonraGomb(reteg, "←", Gravity.TOP or Gravity.START) { finish() }
        telMinoseg = telefonraGomb(reteg, "⚙  " + t("Minőség"),
            Gravity.TOP or Gravity.END) { beallitasok() }
        telMinoseg.textSize = 16f
        // The back button follows the controller's visibility; the quality button also needs more
        // than one quality, otherwise it stays hidden.
        view.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener {
            telVissza.visibility = it; telMinoseg.visibility = if (minosegek.size > 1) it else View.GONE
        })
        // From Android 11 the insets controller hides the bars and a swipe shows them briefly;
        // older versions use the deprecated immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Builds a white text button with a black shadow so it stays readable over video; katt runs on
     * click.
     */
    private fun telefonraGomb(reteg: FrameLayout, szoveg: String,
                              igazitas: Int, katt: () -> Unit): TextView {
        val v = TextView(this).apply {
            text = szoveg; setTextColor(Color.WHITE); textSize = 22f
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setShadowLayer(6f, 0f, 1f, Color.BLACK)
            setOnClickListener { katt() }
        }
        // az üzenet-réteg alá kerül
        reteg.addView(v, reteg.indexOfChild(findViewById(R.id.uzenet_reteg)),
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, igazitas))
        return v
    }

    /**
     * Converts dp to pixels and truncates the result, e.g. 16 dp at density 2.0 gives 32 px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    override fun onStart() {
        super.onStart()
        // The lambda reads jegy at request time, so a jegy renewed by megujit or indit takes
        // effect without rebuilding the player.
        val forras = Forras.adatforras({ jegy }, 60_000)
        player = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(forras))
            .setLoadControl(Forras.gyorsBetoltes()).build()
            .also { findViewById<PlayerView>(R.id.kep).player = it }
            .also { p ->
                p.addListener(object : Player.Listener {
                    // Buffering shows the loading text, ready hides the status line and ended
                    // passes control to vege.
                    override fun onPlaybackStateChanged(s: Int) {
                        if (s == Player.STATE_READY) allapot(null)
                        if (s == Player.STATE_BUFFERING) allapot(t("Töltés…"))
                        if (s == Player.STATE_ENDED) vege()
                    }
                    // lejátszási hiba: érthető üzenet
                    override fun onPlayerError(e: PlaybackException) =
                        allapot(t("A lejátszás megszakadt.\nNyomd meg a Vissza gombot, és próbáld újra."))
                    // Every play/pause change reveals the OSD, which restarts its 4 s hide timer.
                    override fun onIsPlayingChanged(isPlaying: Boolean) = osdMutat()
                })
            }
        // The first start takes the offset it was given; a later one resumes the current part where
        // onStop saved it.
        indit(if (aktId == 0) intent.getIntExtra("kezd", 0) else nprefs.getInt("poz-$aktId", 0))
        // Both loops reschedule themselves and run until onStop clears every callback on the
        // handler.
        handler.post(osdFrissito)
        handler.postDelayed(object : Runnable {
            override fun run() { megujit(); mentes(); handler.postDelayed(this, 60_000) }
        }, 60_000)
    }

    override fun onStop() {
        // mentes must run before release because it reads the player's position and duration.
        super.onStop(); mentes(); handler.removeCallbacksAndMessages(null)
        // Raising gen makes any indit result still queued return early instead of updating state
        // for the released player.
        player?.release(); player = null; gen++
        halo.execute { Api.leall() }
    }

    /**
     * halo is shut down only here, so a restart after onStop can keep submitting work to it.
     */
    override fun onDestroy() { super.onDestroy(); halo.shutdown() }

    /**
     * A null text hides the status line; any other text, even an empty one, shows it.
     */
    private fun allapot(sz: String?) {
        findViewById<TextView>(R.id.allapot).also { it.text = sz ?: ""; it.visibility = if (sz == null) View.GONE else View.VISIBLE }
    }

    /** ---- Folytatás mentése ---- */
    private fun mentes() {
        val p = player ?: return
        // Until the duration is known it is not positive, so nothing is written before the media
        // has loaded.
        if (aktId == 0 || p.duration <= 0) return
        val poz = (p.currentPosition / 1000).toInt()
        val sorozat = intent.getIntExtra("sorozat", 0)
        // megtekintve-jelölés: sorozatnál a szülő, filmnél saját id
        Folyt.jelol(this, sorozat.takeIf { it > 0 } ?: aktId)
        // sorozatnál az utoljára nézett rész
        if (sorozat > 0) nprefs.edit().putInt("sorozat-$sorozat", aktId).apply()
        val editor = nprefs.edit().putInt("poz-$aktId", poz)
        // a végéhez közel „látta"-jelölés is jár
        if (p.currentPosition > p.duration * 0.93) editor.putBoolean("latta-$aktId", true)
        editor.apply()
    }

    private fun indit(kezdMp: Int) {
        // g is captured so that the posted block can detect whether a newer start or an onStop
        // happened meanwhile.
        val g = ++gen
        val ep = episodes.getJSONObject(episodeIndex)
        val id = ep.optInt("id")
        aktId = id
        allapot(ep.optString("cim") + "\n" + t("Indul…"))
        findViewById<TextView>(R.id.osd_cim).text = ep.optString("cim")
        halo.execute {
            val e = Forras.film(this, id)
            // An empty jegy in the result leaves the previous one in place.
            if (e.jegy.isNotEmpty()) jegy = e.jegy
            // Messages are shown even when the start itself turns out to be stale.
            e.uzenetek?.let { u -> handler.post { messages.mutat(u) } }
            handler.post {
                // elavult indítás: közben újabb indult, vagy leállt a lejátszó
                if (g != gen) return@post
                if (e.item == null) { allapot(e.hiba ?: t("A film nem indítható.")); return@post }
                // These lists drive the quality entries in beallitasok and the visibility of the
                // phone quality button.
                minosegek = e.minosegek; minoseg = e.minoseg
                player?.let { p ->
                    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                        .setPreferredTextLanguage("hu").build()
                    // kezdMp is in seconds, e.g. 90 becomes 90,000 ms; 0 passes C.TIME_UNSET so
                    // the player picks its default start position.
                    p.setMediaItem(
                        e.item,
                        if (kezdMp > 0) kezdMp * 1000L
                        else C.TIME_UNSET,
                    )
                    p.prepare(); p.playWhenReady = true
                }
            }
        }
    }

    private fun vege() {
        // Resetting the position to 0 means a finished part starts from the beginning next time.
        nprefs.edit().putBoolean("latta-$aktId", true).putInt("poz-$aktId", 0).apply()
        // If another part follows, it starts after 3 s, and for a series its id becomes the one to
        // resume; after the last part the activity finishes.
        if (episodeIndex + 1 < episodes.length()) {
            episodeIndex++
            // sorozatnál a következő rész lesz a folytatandó
            val sorozat = intent.getIntExtra("sorozat", 0)
            if (sorozat > 0)
                nprefs.edit().putInt("sorozat-$sorozat", episodes.getJSONObject(episodeIndex).optInt("id")).apply()
            allapot(t("Következő rész…"))
            handler.postDelayed({ indit(0) }, 3000)
        } else finish()
    }

    /** Friss jegy és üzenetek lekérése; 401/403 esetén a lejátszás megáll. */
    private fun megujit() {
        // The id is copied now so that the request refers to the part playing when the timer
        // fired.
        val id = aktId
        halo.execute {
            val v = Api.nez("film:$id")
            handler.post {
                if (v.ok) {
                    // The new jegy is the part of "alap" after "/t/"; if that marker is missing,
                    // substringAfter returns the whole string.
                    jegy = v.json!!.optString("alap").substringAfter("/t/")
                    messages.mutat(v.json!!.optJSONArray("uzenetek"))
                } else if (v.kod == 403 || v.kod == 401) {
                    player?.pause(); allapot(v.hiba)
                }
            }
        }
    }

    /** ---- OSD: idő-szöveg, állapotjel, lejátszósáv ---- */
    private var seekTarget = -1L
    private val osdFrissito = object : Runnable {
        override fun run() { osdRajzol(); handler.postDelayed(this, 500) }
    }
    /**
     * Hides the OSD only while playing with no pending seek, so a paused or seeking OSD stays
     * visible.
     */
    private val osdEl = Runnable {
        if (player?.isPlaying == true && seekTarget < 0) {
            findViewById<View>(R.id.osd).visibility = View.GONE
        }
    }

    /**
     * Hours appear only from one hour upwards, e.g. 3,725,000 ms gives "1:02:05" and 65,000 ms
     * gives "1:05".
     */
    private fun idoSz(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
                else "%d:%02d".format(s / 60, s % 60)
    }

    private fun osdRajzol() {
        val p = player ?: return
        val vis = findViewById<View>(R.id.osd)
        // Nothing is drawn while the OSD is hidden, even though osdFrissito still calls this every
        // 500 ms.
        if (vis.visibility != View.VISIBLE) return
        // An unknown duration counts as 0, which drops the " / total" part and leaves both bar
        // fractions at 0.
        val dur = p.duration.takeIf { it > 0 } ?: 0L
        val poz = seekTarget.takeIf { it >= 0 } ?: p.currentPosition
        val ikon = findViewById<TextView>(R.id.osd_jel)
        findViewById<TextView>(R.id.osd_ido).text = idoSz(poz) + (if (dur > 0) " / " + idoSz(dur) else "")
        ikon.text = when {
            // During a seek the icon shows the direction of the target relative to the real
            // position.
            seekTarget >= 0 -> if (seekTarget >= p.currentPosition) "⏩" else "⏪"
            p.isPlaying -> "▶"
            else -> "⏸"
        }
        findViewById<Sav>(R.id.osd_sav).also {
            it.setArany(if (dur > 0) poz.toFloat() / dur else 0f)
            it.setPuffer(if (dur > 0) p.bufferedPosition.toFloat() / dur else 0f)
        }
    }

    private fun osdMutat() {
        // osdEl is only scheduled past this check, so on a phone the OSD is never shown or hidden
        // here.
        if (tel) return      // telefonon a PlayerView saját vezérlője látszik
        findViewById<View>(R.id.osd).visibility = View.VISIBLE
        osdRajzol()
        handler.removeCallbacks(osdEl)
        handler.postDelayed(osdEl, 4000)
    }

    /** ---- Beállítások: feliratok és minőség ---- */
    private fun beallitasok() {
        val p = player ?: return
        // Each entry pairs a dialog label with the action run when it is picked; a ✓ marks the
        // current choice.
        val pontok = mutableListOf<Pair<String, () -> Unit>>()

        // felirat-választók
        val szoveg = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        val feliratKi = p.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        val pipa = { kivalasztott: Boolean -> if (kivalasztott) "✓ " else "    " }
        // "Off" is ticked when the text track type is disabled or no text group is selected.
        pontok.add(pipa(feliratKi || szoveg.none { it.isSelected }) + t("Felirat: ki") to {
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        })
        szoveg.forEach { csoport ->
            for (i in 0 until csoport.length) {
                val nev = csoport.getTrackFormat(i).let {
                    // The name falls back from label to language and then to a number counted from
                    // 1.
                    it.label ?: it.language ?: String.format(Nyelv.t("felirat %d"), i + 1)
                }
                pontok.add(pipa(!feliratKi && csoport.isTrackSelected(i)) + String.format(Nyelv.t("Felirat: %s"), nev) to {
                    // Picking a subtitle re-enables text tracks and sets an override for that
                    // single track in its group.
                    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(
                            TrackSelectionOverride(csoport.mediaTrackGroup, i))
                        .build()
                })
            }
        }
        // minőségváltás: mentés után újraindít az aktuális pozíciótól
        if (minosegek.size > 1) minosegek.forEach { m ->
            pontok.add(pipa(m == minoseg) + String.format(t("Minőség: %s"), m)
                to { if (m != minoseg) {
                    prefs.edit().putString("minoseg", m).apply()
                    // The position is saved first; indit then raises gen, so a fetch still pending
                    // for the old quality is dropped.
                    mentes(); indit((p.currentPosition / 1000).toInt())
                } })
        }
        AlertDialog.Builder(this)
            .setItems(pontok.map { it.first }.toTypedArray()) { _, i -> pontok[i].second() }
            .show()
    }

    /** Távirányító-gombok: tekerés, lejátszás/szünet, OSD, beállítások */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // The message layer gets every key first and can consume it.
        if (messages.gomb(e)) return true
        val p = player ?: return super.dispatchKeyEvent(e)
        // tekerés: lenyomva a cél lépked (tartva az ismétlésszám szerint), felengedéskor ugrik
        when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                val jobb = e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || e.keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                if (e.action == KeyEvent.ACTION_DOWN) {
                    if (seekTarget < 0) seekTarget = p.currentPosition
                    val dur = p.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
                    // Each press moves the target by lepes: 10 s on the first press, 5 s for
                    // repeats 1–10, 15 s up to 40 and 40 s beyond; e.g. right at 60,000 ms gives
                    // 70,000. The target is clamped to 3 s before the end, e.g. 97,000 for a
                    // 100,000 ms part.
                    seekTarget = (seekTarget + (if (jobb) 1 else -1) * lepes(e.repeatCount))
                        .coerceIn(0, (dur - 3_000).coerceAtLeast(0))
                    osdMutat()
                } else if (e.action == KeyEvent.ACTION_UP) {
                    if (seekTarget >= 0) {
                        // The seek happens once, on key release, and then the pending target is
                        // cleared.
                        p.seekTo(seekTarget); seekTarget = -1; osdMutat()
                    }
                }
                // Every event for these four keys is consumed, whatever its action.
                return true
            }
        }
        // Only the first press acts; auto-repeated presses are ignored here.
        if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) when (e.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { p.pause(); osdMutat(); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { p.play(); osdMutat(); return true }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (p.isPlaying) p.pause() else p.play(); osdMutat(); return true
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_INFO -> { osdMutat(); return true }
            // Down and Menu both open the subtitle and quality dialog.
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_MENU -> { beallitasok(); return true }
        }
        // ezek a gombok ismételve vagy felengedve sem jutnak tovább
        if (e.keyCode in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP)) return true
        return super.dispatchKeyEvent(e)
    }

    /** Tekerési lépés az ismétlésszám szerint */
    private fun lepes(ism: Int): Long = if (ism == 0) 10_000 else
        if (ism <= 10) 5_000L else if (ism <= 40) 15_000L else 40_000L
}
