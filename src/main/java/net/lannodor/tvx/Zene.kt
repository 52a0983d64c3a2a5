package net.lannodor.tvx

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Háttérzene. Globális singleton, referenciaszámlált: csak akkor szól, ha van
 * legalább egy fogadó, és nincs csendes-mód.
 */
object Zene {
    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var refCount = 0
    private var csendes = false
    private var aktId = ""   // a jelenleg lejátszott rádió id
    private var hiba = 0     // hibák száma (halasztásos újracsatlakozás)

    private val leallit = Runnable { player?.release(); player = null; aktId = "" }

    /** 4 fokozat: hangerő és felirat. */
    val HANGERO = listOf(
        0.08f to "Nagyon halk",
        0.15f to "Halk",
        0.25f to "Közepes",
        0.40f to "Hangosabb",
    )

    /** Egy hivatkozás be, később [ki]. */
    fun be(ctx: Context) {
        refCount += 1
        // Cancels a pending delayed stop, so a quick ki then be keeps the same player playing.
        handler.removeCallbacks(leallit)
        frissit(ctx.applicationContext)
    }

    fun ki() {
        // Clamped so an extra ki cannot push the count below zero.
        refCount = maxOf(0, refCount - 1)
        if (refCount == 0) handler.postDelayed(leallit, 1500) // késleltetett leállítás a gyors be/ki váltásra
    }

    /** Csendes-mód be/ki. */
    fun csend(b: Boolean, ctx: Context? = null) {
        csendes = b
        // Quiet mode stops at once, not after the delay. Turning it off without a context leaves
        // playback stopped until the next frissit.
        if (b) leallit.run() else if (ctx != null) frissit(ctx.applicationContext)
    }

    /** A kiválasztott zene + hangerő szerint újraindítja, ha változott, vagy leállítja. */
    fun frissit(ctx: Context) {
        val p = ctx.getSharedPreferences("tvx", Context.MODE_PRIVATE)
        val id = p.getString("zene", "") ?: ""
        if (id.isEmpty() || refCount == 0 || csendes) { leallit.run(); return }
        val hang = p.getFloat("zene_hang", 0.15f)
        val pl = player
        // The same id only gets the new volume directly, with no restart; a fade under way stops.
        if (pl != null && id == aktId) { handler.removeCallbacksAndMessages(this); pl.volume = hang; return }   // csak a hangerő változik
        leallit.run()
        aktId = id; hiba = 0
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent("tvx-android/${BuildConfig.VERSION_NAME}")
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer ${Api.titokFejlec()}"))
        val ex = ExoPlayer.Builder(ctx).setMediaSourceFactory(DefaultMediaSourceFactory(factory)).build()
        ex.volume = 0f          // 0-ról indul, a célhangerőre fokozatosan emeljük
        ex.addListener(object : Player.Listener {
            // a lejátszás indulásakor fokozatosan a célhangerőre emeljük
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) felhalkit(p.getFloat("zene_hang", 0.15f)) }
            // hiba esetén legfeljebb 3-szor, egyre később újrapróbálja, utána feladja
            override fun onPlayerError(error: PlaybackException) {
                hiba += 1
                // Retries wait 10, 20 and 30 s. After the third error nothing is retried, and hiba
                // resets only when a different id starts.
                if (hiba <= 3) handler.postDelayed(
                    { player?.let { it.prepare(); it.play() } }, 10_000L * hiba
                )
            }
        })
        ex.setMediaItem(MediaItem.fromUri("https://tv.example/radio/s/$id"))
        ex.prepare()
        ex.playWhenReady = true
        player = ex
    }

    private fun felhalkit(cel: Float) {
        val pl = player ?: return
        // 3 másodperc alatt, 20 lépésben a célhangerőre
        val lepes = 20; val ms = 150L
        // The identity check stops a fade scheduled for a player that has since been released or
        // replaced from changing the new one. For example, with cel 0.15, step 10 runs at 1500 ms
        // and sets 0.075.
        for (i in 1..lepes) handler.postAtTime({ if (player === pl) pl.volume = cel * i / lepes }, this, SystemClock.uptimeMillis() + ms * i)
    }
}
