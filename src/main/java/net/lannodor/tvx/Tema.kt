/*
 * Defines the selectable colour themes and builds focus-aware card backgrounds from the active
 * one. akt reads the 'tema' key of the 'tvx' preferences and matches it against MIND, so every
 * kartya call renders with the currently saved theme.
 */
package net.lannodor.tvx

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

/**
 * Színtéma; a kiválasztott téma kulcsa a 'tvx' beállítások 'tema' értéke.
 */
class Tema(
    val kulcs: String,
    val nev: String,
    val alap: Int,
    val foltok: IntArray,
    val kiemel: Int,
) {
    companion object {
        private fun c(s: String) = Color.parseColor(s)

        /**
         * The order of entries matters: akt falls back to the first one, so a missing or unknown
         * key yields "ejkek".
         */
        val MIND = listOf(
            Tema("ejkek", "Éjkék", c("#0B111B"),
                intArrayOf(c("#24364F"), c("#22414A"), c("#2E2B45")), c("#47648A")),
            Tema("ocean", "Óceán", c("#0A1417"),
                intArrayOf(c("#1E4250"), c("#1F4440"), c("#203946")), c("#3F7280")),
            Tema("erdo", "Erdő", c("#0C130F"),
                intArrayOf(c("#263F2E"), c("#27413D"), c("#363F28")), c("#4E7258")),
            Tema("naplemente", "Naplemente", c("#15100F"),
                intArrayOf(c("#4A3226"), c("#45293A"), c("#362C47")), c("#8A6450")),
            Tema("levendula", "Levendula", c("#121019"),
                intArrayOf(c("#373052"), c("#2A3451"), c("#41304A")), c("#6E6390")),
            Tema("grafit", "Grafit", c("#0F1113"),
                intArrayOf(c("#22272D"), c("#2A3037"), c("#1D2227")), c("#56616C")),
        )

        fun akt(ctx: Context): Tema {
            val k = ctx.getSharedPreferences("tvx", Context.MODE_PRIVATE).getString("tema", null)
            // A null or stale key matches no kulcs, so the result is never null; it is MIND[0]
            // instead.
            return MIND.find { it.kulcs == k } ?: MIND[0]
        }

        /** Kép nélküli kártya fókuszállapottal. */
        fun kartya(ctx: Context, sugar: Float = 10f, attetszo: Boolean = true): StateListDrawable {
            val t = akt(ctx)
            // Radius and stroke are given in dp and scaled by density; for example, sugar 10 at
            // density 2 gives 20 px corners and a 4 px stroke.
            val d = ctx.resources.displayMetrics.density
            fun alak(fill: Int, stroke: Int = 0) = GradientDrawable().apply {
                setColor(fill); cornerRadius = sugar * d
                // A stroke of 0 means no border, which is why the normal state is drawn without
                // one.
                if (stroke != 0) setStroke((2 * d).toInt(), stroke)
            }
            val focus = alak(t.kiemel, Color.argb(200, 230, 235, 240))
            val normal = alak(if (attetszo) Color.argb(110, 0, 0, 0) else Color.parseColor("#FF1B2027"))
            return StateListDrawable().apply {
                // StateListDrawable picks the first matching entry, so the focused state must come
                // before the empty set, which matches every state.
                addState(intArrayOf(android.R.attr.state_focused), focus)
                addState(intArrayOf(), normal)
            }
        }
    }
}
