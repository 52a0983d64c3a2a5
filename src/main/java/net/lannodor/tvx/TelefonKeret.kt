package net.lannodor.tvx

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

/** Telefonon a nézet fölé egy sáv kerül: vissza-nyíl és a nézet címe. */
object TelefonKeret {
    fun becsomagol(activity: Activity, keret: String) {
        val gyok = activity.findViewById<ViewGroup>(android.R.id.content)
        val tartalom = gyok.getChildAt(0) ?: return
        val d = activity.resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()
        gyok.removeView(tartalom)
        val sav = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.argb(90, 0, 0, 0))
            addView(TextView(activity).apply {
                text = "←"; setTextColor(Color.WHITE); textSize = 24f; gravity = Gravity.CENTER
                setOnClickListener { activity.finish() }
            }, LinearLayout.LayoutParams(dp(56), dp(56)))
            addView(TextView(activity).apply {
                text = t(when (keret) { "beallitasok" -> "Beállítások"; "info" -> "Info"; else -> "Műsorújság" })
                setTextColor(Color.WHITE); textSize = 20f; setTypeface(typeface, Typeface.BOLD); maxLines = 1
            })
        }
        gyok.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(sav, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(tartalom, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }, 0, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
}
