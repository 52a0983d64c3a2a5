/*
 * Builds a short "key=value;" status string with CPU use, received and sent traffic, own PSS
 * memory and device RAM usage. CPU and traffic are rates computed against the values stored at the
 * previous call, so the first call reports only memory. Results are cached for 5 seconds and the
 * method is synchronized, because the stored previous values and cached string are shared state.
 */
package net.lannodor.tvx

import android.app.ActivityManager
import android.net.TrafficStats
import android.os.Debug
import android.os.SystemClock

import java.io.File
import java.util.Locale

/** Erőforrás-mérés: CPU (az összes magra vetítve, %) és forgalom az előző mérés óta,
 *  saját memória (PSS, MB) és a telefon RAM-foglaltsága (%).
 *  5 mp-en belül az előző eredményt adja vissza. */
object Meres {
    private var ctx: android.content.Context? = null
    /**
     * Used to spread CPU time over all cores, so full use of every core reads as 100.
     */
    private val magok = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
    private var t0 = 0L; private var cpu0 = -1L; private var rx0 = -1L; private var tx0 = -1L
    private var utolso = ""

    fun init(c: android.content.Context) { if (ctx == null) ctx = c.applicationContext }
    private fun cpuTick(): Long = try {
        val s = File("/proc/self/stat").readText()
        // Fields after the closing parenthesis start at the process state, so indexes 11 and 12
        // are the utime and stime tick counts.
        val v = s.substring(s.lastIndexOf(')') + 2).split(' ')
        v[11].toLong() + v[12].toLong()
    } catch (_: Exception) { -1L }

    @Synchronized fun fejlec(): String {
        val now = SystemClock.elapsedRealtime()
        if (now - t0 < 5000 && utolso.isNotEmpty()) return utolso // 5 mp-en belül a tárolt eredmény
        val cpu = cpuTick(); val rx = TrafficStats.getUidRxBytes(android.os.Process.myUid())
        val tx = TrafficStats.getUidTxBytes(android.os.Process.myUid())
        val sb = StringBuilder()
        // t0 is 0 only before the first measurement, when no baseline exists to compute rates
        // from.
        if (t0 > 0) {
            val dt = (now - t0) / 1000.0
            // Example: 300 ticks in 5 s on 4 cores gives 300/100/5/4*100 = 15.0.
            if (cpu >= 0 && cpu0 >= 0) sb.append(String.format(Locale.US, "cpu=%.1f;", (cpu - cpu0) / 100.0 / dt / magok * 100))
            // Bytes become kbit/s: 1,000,000 bytes in 10 s gives 8,000,000/1000/10 = 800.
            if (rx >= 0 && rx0 >= 0) sb.append(String.format(Locale.US, "rx=%.0f;", (rx - rx0) * 8 / 1000.0 / dt))
            if (tx >= 0 && tx0 >= 0) sb.append(String.format(Locale.US, "tx=%.0f;", (tx - tx0) * 8 / 1000.0 / dt))
        }
        // saját memória (PSS) és a telefon RAM-foglaltsága
        try {
            val d = Debug.MemoryInfo(); Debug.getMemoryInfo(d); sb.append("pss=" + d.totalPss / 1024 + ";")
            (ctx?.getSystemService(android.content.Context.ACTIVITY_SERVICE) as? ActivityManager)?.let {
                val a = ActivityManager.MemoryInfo(); it.getMemoryInfo(a)
                // Used share of RAM in whole percent, e.g. 1 GB available of 4 GB gives 100-25 =
                // 75.
                if (a.totalMem > 0) sb.append("ram=" + (100L - a.availMem * 100L / a.totalMem) + ";")
            }
        } catch (_: Exception) {}
        // Stores the baseline even when a counter read failed as -1; the next call then skips that
        // rate.
        t0 = now; cpu0 = cpu; rx0 = rx; tx0 = tx
        utolso = sb.toString().trimEnd(';')
        return utolso
    }
}
