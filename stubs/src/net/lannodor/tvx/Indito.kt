// Stand-in for the TV box (the host program) that stubs/start runs: see the class comment below.
package net.lannodor.tvx

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

import androidx.test.platform.app.InstrumentationRegistry

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Stand-in for the TV box (the host program): runs the launcher activity, MainActivity, under
 * Robolectric on a TV-sized screen until stopped. It starts the activities the app asks for,
 * prints the screen's texts when they change, saves target/kepernyo.png, and sends the remote's
 * keys read from standard input (up, down, left, right, ok, back, menu) to the app.
 * Started by stubs/start, not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Indito {
    private val verem = ArrayDeque<ActivityController<out Activity>>()
    private val gombok = mapOf("up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU)

    @Test
    fun fut() {
        dekoderek(); Stub.indit()
        val app = RuntimeEnvironment.getApplication()
        // A TV box: leanback, and driven by keys, not touch.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val bemenet = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { bemenet.put(it.trim().lowercase()) } }
        verem.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        var szoveg = ""; var kep = 0L
        while (verem.isNotEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10)
            shadowOf(app).nextStartedActivity?.let { i ->
                // What the system itself would handle (the package installer, a settings page) is only shown.
                if (i.component == null) return@let println("[rendszer] $i")
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(i.component!!.className) as Class<Activity>
                verem.lastOrNull()?.pause()?.stop()
                verem.add(Robolectric.buildActivity(cls, i).setup())
            }
            while (verem.isNotEmpty() && verem.last().get().isFinishing) {
                verem.removeLast().pause().stop().destroy()
                verem.lastOrNull()?.restart()?.resume()
            }
            val a = verem.lastOrNull()?.get() ?: break
            bemenet.poll()?.let { k -> gombok[k]?.let { kuld(a, it) } ?: println("? $k (up, down, left, right, ok, back, menu)") }
            val most = szovegek(a)
            if (most != szoveg) { szoveg = most; println("[${a.javaClass.simpleName}] $most") }
            if (SystemClock.uptimeMillis() - kep > 2000) { kep = SystemClock.uptimeMillis(); kepernyo(a) }
        }
    }

    private fun kuld(a: Activity, kod: Int) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        for (akcio in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val e = KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), akcio, kod, 0)
            val kezelte = dialog?.dispatchKeyEvent(e) ?: a.dispatchKeyEvent(e)
            // Focus moves as the system's view root would move it for an unhandled D-pad key.
            if (!kezelte && akcio == KeyEvent.ACTION_DOWN) {
                val gyok = dialog?.window?.decorView ?: a.window.decorView
                val irany = when (kod) { KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP; KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                    KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT; KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT; else -> 0 }
                if (irany != 0) gyok.findFocus()?.focusSearch(irany)?.requestFocus(irany)
                else if (kod == KeyEvent.KEYCODE_DPAD_CENTER) gyok.findFocus()?.performClick()
                else if (kod == KeyEvent.KEYCODE_BACK) if (dialog != null) dialog.dismiss() else a.onBackPressed()
            }
        }
    }

    private fun szovegek(a: Activity): String {
        val ki = mutableListOf<String>()
        // The focused view's texts are marked with ▸.
        fun bejar(v: View, f: Boolean = false) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) ki += (if (f || v.isFocused) "▸" else "") + v.text.toString().replace('\n', ' ')
            if (v is ViewGroup) for (i in 0 until v.childCount) bejar(v.getChildAt(i), f || v.isFocused)
        }
        bejar(a.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { ki += "‖"; bejar(it) }
        ShadowToast.getTextOfLatestToast()?.let { ki += "(toast: $it)" }
        return ki.joinToString(" | ")
    }

    private fun kepernyo(a: Activity) {
        val v = a.window.decorView
        if (v.width <= 0 || v.height <= 0) return
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/kepernyo.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
