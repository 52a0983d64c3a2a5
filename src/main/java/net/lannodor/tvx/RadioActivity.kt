/*
 * Plays one station from a JSON list passed in the intent and lets the user step through the list
 * with remote keys or, on phones, touch buttons. Each onStart builds a fresh ExoPlayer whose HTTP
 * requests carry a Bearer header, and onStop releases it and cancels all pending handler work.
 * Selecting a station first asks the server on the single background thread and only then sets the
 * stream address on the main thread. A 15-second loop and every start of playback refresh the "now
 * playing" line, and index is the only station state, read through a.
 */
package net.lannodor.tvx

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Rádió-lejátszó. */
class RadioActivity : AlapActivity() {
    override val zenel = false

    private lateinit var lista: JSONArray
    private var index = 0
    private var player: ExoPlayer? = null
    /**
     * One worker thread keeps server calls in order, so approval, title polling and the closing
     * call in onStop never run in parallel.
     */
    private val halo: ExecutorService = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private var szunetGomb: TextView? = null

    /**
     * Always the station at the current index, reread after every index change.
     */
    private val a: JSONObject get() = lista.getJSONObject(index)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_radio)
        alapBeallit(findViewById<FrameLayout>(R.id.uzenet_reteg))

        lista = JSONArray(intent.getStringExtra("lista") ?: "[]")
        // The starting index comes straight from the intent, defaulting to 0.
        index = intent.getIntExtra("index", 0)
        if (Felulet.telefon(this)) telefonra()
    }

    /**
     * Telefonra: a logó nagyobb, a szövegek nagyobbak, az utolsó elem helyére
     * érintős lejátszás-gombok kerülnek.
     */
    private fun telefonra() {
        val ikon = findViewById<ImageView>(R.id.ikon)
        val doboz = ikon.parent as LinearLayout
        doboz.setPadding(dp(20), dp(20), dp(20), dp(20))
        ikon.layoutParams = LinearLayout.LayoutParams(dp(150), dp(150))
        findViewById<TextView>(R.id.nev).textSize = 26f
        findViewById<TextView>(R.id.most).textSize = 17f
        // The last child of the info box is removed and replaced by the button row added below.
        doboz.removeViewAt(doboz.childCount - 1)

        // Lejátszás-gombok: előző · szünet · következő — érintőre.
        val sor = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        // Creates a round 72 dp button, adds it to the row and returns it, so the pause button can
        // be kept for later label changes.
        fun g(t: String, f: () -> Unit): TextView = TextView(this).apply {
            text = t; setTextColor(Color.WHITE); textSize = 28f; gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.argb(110, 0, 0, 0)) }
            setOnClickListener { f() }
            sor.addView(this, LinearLayout.LayoutParams(dp(72), dp(72)).apply { setMargins(dp(14), 0, dp(14), 0) })
        }
        g("⏮") { valt(-1) }
        szunetGomb = g("❚❚") { szunet() }
        g("⏭") { valt(1) }
        doboz.addView(sor, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(36) })
    }

    /**
     * Converts dp to pixels with the screen density and truncates: 20 dp at density 2.0 gives 40
     * px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun szunet() {
        val p = player ?: return
        // While playing it pauses and shows a status; otherwise it jumps to the default position
        // and prepares again before playing, so a live stream resumes at the present rather than
        // where it stopped.
        if (p.isPlaying) { p.pause(); most(t("szünet")) }
        else { p.seekToDefaultPosition(); p.prepare(); p.play() }   // élő adásnál a jelenhez ugrik
    }

    override fun onStart() {
        super.onStart()

        // A rádió is Bearert küld a stream-kérésen.
        val forras = DefaultHttpDataSource.Factory()
            .setUserAgent("tvx-android/${BuildConfig.VERSION_NAME}")
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer ${Api.titokFejlec()}"))
        // A new player is built on every start because onStop releases the previous one.
        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(forras)).build()
        p.addListener(object : Player.Listener {
            override fun onPlayerError(e: PlaybackException) {
                most(t("Ez a rádió most nem szól – válassz másikat."))
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Every start of playback refreshes the title at once, and the pause button label
                // follows the playing state.
                if (isPlaying) mostSzol()
                szunetGomb?.text = if (isPlaying) "❚❚" else "▶"
            }
        })
        player = p
        indit()
        // Reschedules itself every 15 seconds until onStop clears the handler.
        handler.postDelayed(object : Runnable {
            override fun run() { mostSzol(); handler.postDelayed(this, 15_000) }
        }, 15_000)
    }

    override fun onStop() {
        super.onStop()
        // Removing all callbacks stops the polling loop and drops main-thread updates still
        // queued.
        handler.removeCallbacksAndMessages(null)
        player?.release(); player = null
        // The closing call runs on the worker thread after any server calls already queued there.
        halo.execute { Api.leall() }
    }

    override fun onDestroy() { super.onDestroy(); halo.shutdown() }

    private fun most(sz: String) { findViewById<TextView>(R.id.most).text = sz }

    private fun indit() {
        findViewById<TextView>(R.id.nev).text = a.optString("nev")
        most(t("kapcsolódás…"))
        // Only an https icon address is passed on; otherwise null goes to Kep.betolt together with
        // a Betujel built from the name.
        Kep.betolt(findViewById(R.id.ikon),
            a.optString("ikon").takeIf { it.startsWith("https://") }, 320,
            Betujel(a.optString("nev")))
        val id = a.optString("id")

        Folyt.radioHallgat(this, a)

        // Lejátszás előtt a szerver jóváhagyása; a válasz üzeneteit megmutatjuk.
        halo.execute {
            // The approval runs on the worker thread and its result is handled on the main thread;
            // on failure only r.hiba is shown and no media item is set.
            val r = Api.nez("radio:$id")
            handler.post {
                if (!r.ok) { most(r.hiba); return@post }
                uz.mutat(r.json?.optJSONArray("uzenetek"))
                // The player may already be null if onStop ran in the meantime, so the stream is
                // set only on a live player.
                player?.apply {
                    setMediaItem(MediaItem.fromUri("https://media.example/radio/s/$id"))
                    prepare(); playWhenReady = true
                }
            }
        }
    }

    /** Mi szól most — a szerver által adott cím. Ha üres, a rádió címkéi jelennek meg. */
    private fun mostSzol() {
        val id = a.optString("id")
        halo.execute {
            // A failed call or a missing title gives an empty string.
            val cim = Api.hiv("/api/radio/most/$id").json?.optString("cim").orEmpty()
            handler.post {
                // Late answers are dropped while the player is paused or released.
                if (player?.isPlaying != true) return@post
                // An empty title falls back to the station's tags joined with commas, or to an
                // empty line when there are none.
                val sz = if (cim.isNotEmpty()) "♪  $cim"
                    else a.optJSONArray("cimkek")?.let { c ->
                        (0 until c.length()).joinToString(", ") { c.getString(it) }
                    }.orEmpty()
                most(sz)
            }
        }
    }

    private fun valt(d: Int) {
        // Wraps around both ends: with 5 stations, index 0 and d = -1 give (0 - 1 + 5) % 5 = 4.
        index = (index + d + lista.length()) % lista.length()
        // The old stream stops before indit asks the server for the new one.
        player?.stop(); indit()
    }

    override fun gomb(e: KeyEvent): Boolean {
        // Only key presses are handled; releases return false so they pass on.
        if (e.action != KeyEvent.ACTION_DOWN) return false
        when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_CHANNEL_DOWN -> valt(-1)
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_CHANNEL_UP -> valt(1)
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> szunet()
            else -> return false
        }
        // Returning true marks the key as consumed.
        return true
    }
}
