package net.lannodor.tvx

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Locale

/**
 * Nyelvváltás app-szinten: a beépített magyar feliratokat az Forditas.t
 * szótárból cseréljük, amikor a felhasználó más nyelvet választ.
 */
object Nyelv {
    /** A támogatott nyelvek: kód → megjelenített név (mindig saját nyelven). */
    val NYELVEK = listOf("hu" to "Magyar", "en" to "English", "ro" to "Română")

    /**
     * Only valt changes this, and only to a value different from the current one.
     */
    var kod = "hu"
        private set

    /** Minden váltáskor nő — így a UI tudja, hogy újrarajzolás kell. */
    var verzio = 0
        private set

    private var betoltve = false

    fun init(ctx: Context) {
        // Runs once per process; later calls do not reread the stored choice, even with another
        // Context.
        if (betoltve) return
        betoltve = true
        val k = ctx.getSharedPreferences("tvx", Context.MODE_PRIVATE)
            .getString("nyelv", "hu")!!
        // A stored code that is not in NYELVEK falls back to Hungarian.
        kod = if (NYELVEK.any { it.first == k }) k else "hu"
    }

    fun valt(ctx: Context, uj: String) {
        // Choosing the current language writes nothing and leaves verzio unchanged, so no redraw
        // is triggered.
        if (uj == kod) return
        ctx.getSharedPreferences("tvx", Context.MODE_PRIVATE)
            .edit().putString("nyelv", uj).apply()
        kod = uj
        verzio++
    }

    /** Az UI-nyelv (dátum-formázáshoz, számformátumhoz). */
    val locale: Locale
        get() = when (kod) {
            "en" -> Locale.UK
            "ro" -> Locale("ro", "RO")
            else -> Locale("hu", "HU")
        }

    /** A magyar szöveg fordítása az aktuális nyelvre (hu esetén önmaga). */
    fun t(hu: String): String {
        if (kod == "hu") return hu
        val p = Forditas.T[hu] ?: return hu
        // The pair's first element is English and the second serves every other non-Hungarian
        // code. An empty entry falls back to the Hungarian text.
        val s = if (kod == "en") p.first else p.second
        return s.ifEmpty { hu }
    }

    /** Egy nézetfa összes TextView-jának szövegét és tippjét fordítja. */
    fun fa(v: View?) {
        // Hungarian is the source text, so there is nothing to replace.
        if (v == null || kod == "hu") return
        if (v is TextView) {
            v.text?.toString()?.takeIf { it.isNotEmpty() }?.let { t ->
                val ft = t(t)
                // Assigns only when the text changes, so views without a translation are left
                // untouched.
                if (ft != t) v.text = ft
            }
            v.hint?.toString()?.takeIf { it.isNotEmpty() }?.let { h ->
                val fh = t(h)
                if (fh != h) v.hint = fh
            }
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) fa(v.getChildAt(i))
        }
    }
}

/** A rövid alias: t("…") */
fun t(hu: String) = Nyelv.t(hu)
