/*
 * Draws four rounded bars anchored to the bottom edge. Each bar's height follows the sum of two
 * sine waves of the uptime clock. The view schedules its next frame only while it is shown.
 */
package net.lannodor.tvx

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

import kotlin.math.sin

// Négy sávos, folyamatosan animált hangszint-jelző
class Eq @JvmOverloads constructor(ctx: Context, a: AttributeSet? = null) : View(ctx, a) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF8EE4AF") }
    private val bounds = RectF()
    private val fazis = floatArrayOf(0f, 1.7f, 3.1f, 4.6f)
    private val seb = floatArrayOf(5.2f, 6.9f, 4.4f, 6.1f)

    override fun onDraw(c: Canvas) {
        val t = SystemClock.uptimeMillis() / 1000f
        // The width is split into seven equal units, four bars and three gaps. For example, width
        // 70 gives bars 10 wide, with bar i starting at 20·i.
        val szelesseg = width / (4 * 2f - 1f)   // négy vékony oszlop, közökkel
        for (i in 0 until 4) {
            // The value lies between 0 and 1 around 0.5. The per-bar speed and phase keep the bars
            // out of step.
            val f = 0.5f + 0.32f * sin(t * seb[i] + fazis[i]) + 0.18f * sin(t * seb[i] * 0.43f + fazis[i] * 2f)
            // Bars never drop below 18% of the height.
            val m = height * f.coerceIn(0.18f, 1f)
            val balPont = i * szelesseg * 2f
            bounds.set(balPont, height - m, balPont + szelesseg, height.toFloat())
            c.drawRoundRect(bounds, szelesseg / 2f, szelesseg / 2f, paint)
        }
        if (isShown) postInvalidateOnAnimation()   // csak látható nézetnél kér új képkockát
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // The frame loop stops when the view is hidden, so it is restarted here once the view
        // becomes shown again.
        if (isShown) postInvalidateOnAnimation()
    }
}
