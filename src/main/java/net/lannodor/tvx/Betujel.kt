/*
 * Draws a placeholder tile for a name: a rounded rectangle in a colour derived from the name, with
 * up to two initials centred on it. The letters and colour are fixed in the constructor, while
 * draw sizes the corners and text from the current bounds on each call.
 */
package net.lannodor.tvx

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/** Betűjel-csempe: a név kezdőbetűi a névből számolt színű, lekerekített téglalapon. */
class Betujel(nev: String) : Drawable() {
    private val betuk: String
    private val hatter = Paint(Paint.ANTI_ALIAS_FLAG)
    private val betu = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(235, 255, 255, 255)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    init {
        // Words are split on runs of non-letters and non-digits, and TV, HD and FHD are dropped.
        // For example, "M1 Sport" gives "MS".
        val szavak = nev.split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotEmpty() && it.uppercase() !in setOf("TV", "HD", "FHD") }
        // If no word is left, the first two characters of the raw name are used, so "HD" stays
        // "HD".
        betuk = szavak.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { nev.take(2).uppercase() }
        hatter.color = szin(nev)
    }

    override fun draw(c: Canvas) {
        val r = bounds
        val f = RectF(r)
        // The corner radius is 18% of the shorter side.
        c.drawRoundRect(f, Math.min(r.width(), r.height()) * 0.18f, Math.min(r.width(), r.height()) * 0.18f, hatter)
        betu.textSize = Math.min(r.height() * 0.5f, r.width() * 0.42f)
        // Shifting by half of descent plus ascent centres the glyphs vertically, not just their
        // baseline.
        c.drawText(betuk, f.centerX(), f.centerY() - (betu.descent() + betu.ascent()) / 2, betu)
    }

    override fun setAlpha(a: Int) { hatter.alpha = a; betu.alpha = a }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun setColorFilter(cf: ColorFilter?) {}

    /**
     * szin masks the hash to non-negative, so the hue falls in 0 to 359 with fixed saturation and
     * value.
     */
    companion object {
        /** A névből számolt háttérszín: ugyanaz a név mindig ugyanazt a színt kapja. */
        fun szin(nev: String) = Color.HSVToColor(floatArrayOf((nev.hashCode() and 0x7fffffff) % 360f, 0.35f, 0.42f))
    }
}
