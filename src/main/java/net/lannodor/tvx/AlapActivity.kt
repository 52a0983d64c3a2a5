package net.lannodor.tvx

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Közös alap a nézeteknek: háttér, zene, pihenő, üzenetek és az életjel. */
open class AlapActivity : Activity() {
    protected lateinit var uz: Uzenetek
    protected lateinit var piheno: Piheno
    private var hatter: Hatter? = null
    private var nyelvVerzio = -1

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Api.init(this)
        nyelvVerzio = Nyelv.verzio
        piheno = Piheno(this)
    }

    /** A nézet a felülete beállítása után hívja: üzenetréteg, telefonos keret, háttér és a szövegek fordítása. */
    protected fun alapBeallit(uzenetReteg: FrameLayout) {
        // A message appearing counts as activity for the rest screen, the same as a key press or
        // touch.
        uz = Uzenetek(this, uzenetReteg).also { it.megjelenik = { piheno.mozdult() } }
        val gyok = findViewById<ViewGroup>(android.R.id.content)
        gyok.getChildAt(0)?.background = null  // a háttér a mögé tett Hatter-ből látszik
        if (Felulet.telefon(this)) keret?.let { TelefonKeret.becsomagol(this, it) }
        val h = Hatter(this)
        // Index 0 puts the background behind the content view.
        gyok.addView(h, 0, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        hatter = h
        Nyelv.fa(gyok)
        if (Felulet.telefon(this)) Felulet.savokKihagy(gyok)
    }

    override fun onStart() {
        super.onStart()
        if (nyelvVerzio != Nyelv.verzio) {
            // Nyelvváltás óta a nézet szövegei elavultak: újraépítjük.
            nyelvVerzio = Nyelv.verzio
            // The return skips music and the heartbeat for an instance that is about to be
            // replaced.
            recreate()
            return
        }
        hatter?.temaFrissit()
        if (zenel) Zene.be(this)
        piheno.mozdult()
        // Removing first stops repeated onStart calls from starting a second one-minute chain.
        handler.removeCallbacks(eletjel)
        handler.postDelayed(eletjel, 60000L)
    }

    /** (Alap: zenél.) */
    protected open val zenel = true
    /** (Alap: nincs.) A telefonos keret, amibe a felület kerül. */
    protected open val keret: String? = null

    override fun onStop() {
        super.onStop()
        if (zenel) Zene.ki()
        piheno.leall()
        handler.removeCallbacks(eletjel)
    }

    override fun onDestroy() { super.onDestroy(); jelHalo.shutdown() }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Ha a lenyomás a pihenőt ébresztette, azt és a hozzá tartozó felengedést is elnyeljük.
        if (e.action == KeyEvent.ACTION_DOWN) {
            if (piheno.mozdult()) { elnyeltKeyUp = e.keyCode; return true }
        } else if (e.action == KeyEvent.ACTION_UP && e.keyCode == elnyeltKeyUp) {
            elnyeltKeyUp = -1; return true
        }
        // While the rest screen is visible, every key is swallowed so the view underneath never
        // reacts.
        if (piheno.lathato) return true
        // uz is set only in alapBeallit, so keys can arrive before it exists.
        if (::uz.isInitialized && uz.gomb(e)) return true
        if (gomb(e)) return true
        return super.dispatchKeyEvent(e)
    }

    private var elnyeltKeyUp = -1

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // Az ébresztő érintés nem jut tovább.
        if (e.action == MotionEvent.ACTION_DOWN && piheno.mozdult()) return true
        return super.dispatchTouchEvent(e)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val jelHalo: ExecutorService = Executors.newSingleThreadExecutor()

    /** Percenként: frissítés-ellenőrzés, és ha 55 mp óta nem volt sikeres hívás, életjel a szervernek. */
    private val eletjel = object : Runnable {
        override fun run() {
            if (!isFinishing) Frissites.ellenoriz(this@AlapActivity)
            // This is skipped when another authenticated portal call succeeded within 55 s. For
            // example, a call 40 s ago means no heartbeat this round. 55 is below the 60 s period,
            // so a quiet minute always sends one.
            if (SystemClock.elapsedRealtime() - Api.utolsoHivas > 55000L) jelHalo.execute {
                val v = Api.en()
                // The result is applied on the main thread. The activity may have finished while
                // the request ran, so it is checked again.
                if (v.ok) handler.post {
                    if (this@AlapActivity::uz.isInitialized && !isFinishing) uz.mutat(v.json?.optJSONArray("uzenetek"))
                    if (!isFinishing) Frissites.jelzett(this@AlapActivity, v.json?.optInt("app_verzio") ?: 0)
                }
            }
            // The runnable reschedules itself every time; only removeCallbacks in onStop ends the
            // chain.
            handler.postDelayed(this, 60000L)
        }
    }

    /** Nézetspecifikus gombok; true, ha elnyelte. */
    protected open fun gomb(e: KeyEvent): Boolean = false
}
