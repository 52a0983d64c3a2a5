package net.lannodor.tvx

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Vékony haladássáv: lejátszott rész, mögötte a pufferelt; a megnézett teljes, zöld sáv. */
class Sav @JvmOverloads constructor(ctx: Context, a: AttributeSet? = null) : View(ctx, a) {
    private var jatszott = 0f
    private var toltott = 0f
    private var vege = false
    private val festek = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()

    fun setArany(v: Float) { jatszott = v.coerceIn(0f, 1f); invalidate() }
    fun setPuffer(v: Float) { toltott = v.coerceIn(0f, 1f); invalidate() }
    fun setKesz(v: Boolean) { vege = v; invalidate() }

    override fun onDraw(c: Canvas) {
        resz(c, 1f, 0x33FFFFFF)
        if (vege) { resz(c, 1f, 0xFF8EE4AF.toInt()); return }
        resz(c, toltott, 0x59FFFFFF)
        resz(c, jatszott, 0xFFF0B429.toInt())
    }

    /** A sáv bal felől [v] arányú része, lekerekített végekkel. */
    private fun resz(c: Canvas, v: Float, szin: Int) {
        if (v <= 0f) return
        festek.color = szin
        r.set(0f, 0f, width * v, height.toFloat())
        c.drawRoundRect(r, height / 2f, height / 2f, festek)
    }
}
