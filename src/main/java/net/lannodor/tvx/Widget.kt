/*
 * Reads widget settings from the 'tvx' preferences: an on/off flag per widget under "widget-<key>"
 * and the interval under "widget_ido", defaulting to 15.
 */
package net.lannodor.tvx

import android.content.Context

/** A widgetek felhasználói beállításai ('tvx' preferenciák). */
object Widget {
    val KULCSOK = listOf("idojaras" to "Időjárás", "nevnap" to "Névnap",
        "filmek" to "Film újdonságok", "hirek" to "Hírek")
    private val ALAP = setOf("idojaras", "nevnap", "filmek")
    val IDOK = listOf(10, 15, 30, 60)
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("tvx", Context.MODE_PRIVATE)

    /**
     * When unset, a widget is on only if it is in ALAP, so "hirek" starts disabled.
     */
    fun be(ctx: Context, k: String) =
        prefs(ctx).getBoolean("widget-$k", k in ALAP)

    fun ido(ctx: Context) = prefs(ctx).getInt("widget_ido", 15)
}
