package net.lannodor.tvx

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Insets
import android.os.Build
import android.view.View
import android.view.WindowInsets

// Felulet — "TV-üzemmód" felismerése és képernyőszeli kezelés.
// Alap: ha a készülék touchscreen ÉS nem leanback → telefon/tablet UI; TV-n (Leanback) TV UI.
// A felhasználó felülírhatja (a "felulet" beállítással).

object Felulet {
    /**
     * Stored values are the first item of each pair and the second is the display label; mod()
     * compares against these keys.
     */
    val MODOK = listOf("auto" to "Automatikus", "tv" to "Tévé (távirányító)", "telefon" to "Telefon / tablet (érintés)")

    fun mod(ctx: Context): String = ctx.getSharedPreferences("tvx", Context.MODE_PRIVATE).getString("felulet", "auto") ?: "auto"

    // Hardver alapú tipp (Leanback = Android TV/Boxus).
    fun erinto(ctx: Context): Boolean {
        val pm = ctx.packageManager
        return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) && !pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * "auto", or any value other than the two explicit ones, falls back to the hardware guess.
     */
    fun telefon(ctx: Context): Boolean = when (mod(ctx)) {
        "telefon" -> true
        "tv"      -> false
        else      -> erinto(ctx)
    }

    // A rendszersávok (és kivágás) méretét a nézet belső margójaként hagyja ki.
    fun savokKihagy(v: View) {
        v.setOnApplyWindowInsetsListener { x, ins ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Only API 30+ adds the display cutout; older devices pad by system window insets
                // alone.
                val insets: Insets = ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                x.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            } else {
                @Suppress("DEPRECATION")
                x.setPadding(ins.systemWindowInsetLeft, ins.systemWindowInsetTop, ins.systemWindowInsetRight, ins.systemWindowInsetBottom)
            }
            // Insets are returned unconsumed, so child views still receive them.
            ins
        }
        // Forces a dispatch so the listener also runs when the view is already attached.
        v.requestApplyInsets()
    }

    // Oldalsó margó: telefonon fix 16, TV-n legfeljebb a képernyőszélesség 1/12-e.
    fun oldal(ctx: Context, tv: Int): Int =
        if (telefon(ctx)) 16 else minOf(tv, ctx.resources.configuration.screenWidthDp / 12)
}
