package net.lannodor.tvx

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/** A kezdőlap alján futó hírszalag: a hírek egymás után, jobbról balra úsznak, körbe-körbe. */
class Hirsav(ctx: Context, a: AttributeSet?) : View(ctx, a) {
    private val d = resources.displayMetrics.density
    private val festek = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19f, resources.displayMetrics)
    }
    private var szalag = ""
    private var hossz = 0f
    private var kezd = 0L

    /** A hírek szövegei; üres lista elrejti a szalagot. */
    fun beallit(l: List<String>) {
        visibility = if (l.isEmpty()) GONE else VISIBLE
        val s = l.joinToString("") { "$it        •        " }
        // The same news keep running where they are instead of restarting from the right.
        if (s == szalag) return
        szalag = s; hossz = festek.measureText(s); kezd = SystemClock.uptimeMillis()
        contentDescription = l.joinToString("  •  ")
        invalidate()
    }

    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, w), resolveSize((44 * d).toInt(), h))

    override fun onDraw(c: Canvas) {
        if (hossz <= 0f) return
        c.drawColor(0x73000000)
        // 70 dp per second. The tape enters from the right edge, then repeats end to end.
        val ut = (SystemClock.uptimeMillis() - kezd) * 0.07f * d
        var x = if (ut < width) width - ut else -((ut - width) % hossz)
        val y = height / 2f - (festek.descent() + festek.ascent()) / 2
        while (x < width) { c.drawText(szalag, x, y, festek); x += hossz }
        if (isShown) postInvalidateOnAnimation()   // csak látható szalag kér új képkockát
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isShown) postInvalidateOnAnimation()
    }
}
