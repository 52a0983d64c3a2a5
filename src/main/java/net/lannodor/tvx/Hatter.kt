package net.lannodor.tvx

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/** A téma háttere: az alapszín, rajta a téma foltjai lágy, körkörös színátmenetként. */
class Hatter(activity: Activity) : View(activity) {
    private var tema = Tema.akt(activity)
    private val festek = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Fényerő 0..1; a pihenő alatt 0.35, hogy a szöveg kiemelkedjen. */
    var halvany = 1f
        set(v) { field = v; invalidate() }

    /** A téma beállítása változhatott: újrarajzol, ha más lett. */
    fun temaFrissit() {
        val t = Tema.akt(context)
        if (t !== tema) { tema = t; invalidate() }
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(tema.alap)
        // Each patch fades from its colour to transparent over 60% of the longer side.
        val r = maxOf(width, height) * 0.6f
        if (r > 0) tema.foltok.forEachIndexed { i, szin ->
            val x = width * HELY[i % 3 * 2]; val y = height * HELY[i % 3 * 2 + 1]
            festek.shader = RadialGradient(x, y, r, szin, szin and 0xFFFFFF, Shader.TileMode.CLAMP)
            c.drawCircle(x, y, r, festek)
        }
        // halvany 0.35 lays black at 65% opacity over it.
        if (halvany < 1f) c.drawColor(Color.argb(((1 - halvany) * 255).toInt(), 0, 0, 0))
    }

    private companion object {
        // A foltok középpontjai a méret arányában: bal fent, jobb közép, lent középen.
        val HELY = floatArrayOf(0.15f, 0.2f, 0.85f, 0.4f, 0.45f, 0.95f)
    }
}
