// Stand-in for the TV box (the host program) that stubs/start runs: see the class comment below.
package net.lannodor.tvx

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowResources
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Started with -Dtvx.telefon, the launcher is a phone. */
private val telefon = System.getProperty("tvx.telefon") != null

/**
 * Stand-in for the TV box (the host program): runs the launcher activity, MainActivity, under
 * Robolectric on a TV-sized screen until stopped. It starts the activities the app asks for,
 * prints the screen's texts when they change, saves target/kepernyo.png, and takes its input lines
 * from standard input: the remote's keys (up, down, left, right, ok, back, menu), `hold <key>`,
 * `text <words>` and `enter` (the on-screen keyboard), `tap [text]` (the touchscreen).
 * With -Dtvx.telefon it is a phone instead: portrait, touchscreen, no leanback, in touch mode.
 * On the system's "install unknown apps" page the user allows TVX to install packages.
 * Started by stubs/start, not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [Hangkartya::class, Indito.Dobozbeallitas::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Indito {
    private val verem = ArrayDeque<ActivityController<out Activity>>()
    private var tostok = 0; private var tostIdo = 0L
    private val gombok = mapOf("up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU)

    @Test
    fun fut() {
        dekoderek(); Stub.indit()
        if (telefon) RuntimeEnvironment.setQualifiers("w400dp-h800dp-port-xhdpi-finger")
        val app = RuntimeEnvironment.getApplication()
        // A TV box: leanback, and driven by keys, not touch; a phone: a touchscreen in touch mode.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, !telefon)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, telefon)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(telefon)
        val bemenet = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { bemenet.put(it.trim()) } }
        verem.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        var szoveg = ""; var kep = 0L
        while (verem.isNotEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10)
            shadowOf(app).nextStartedActivity?.let { i ->
                // What the system itself would handle (the package installer, a settings page) is only shown.
                if (i.component == null) {
                    // A file handed over (the package installer's) is shown with its size.
                    val meret = i.data?.takeIf { it.scheme == "content" }?.let { u -> app.contentResolver.openInputStream(u)?.use { it.readBytes().size } }
                    println("[rendszer] $i" + (meret?.let { " ($it bájt)" } ?: ""))
                    if (i.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                        println("[rendszer] A TVX mostantól telepíthet alkalmazásokat.")
                    }
                    return@let
                }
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
            bemenet.poll()?.let { sor ->
                val k = sor.substringBefore(' ').lowercase(); val tobbi = sor.substringAfter(' ', "")
                when {
                    k in gombok && tobbi.isEmpty() -> kuld(a, gombok.getValue(k))
                    k == "hold" && tobbi.lowercase() in gombok -> kuld(a, gombok.getValue(tobbi.lowercase()), tartva = true)
                    k == "text" && tobbi.isNotEmpty() -> gepel(a, tobbi)
                    k == "enter" && tobbi.isEmpty() -> gepel(a, null)
                    k == "tap" -> erint(a, tobbi)
                    else -> println("? $sor (up, down, left, right, ok, back, menu; hold <key>; text <words>; enter; tap [text])")
                }
            }
            val most = szovegek(a)
            if (most != szoveg) { szoveg = most; println("[${a.javaClass.simpleName}] $most") }
            if (SystemClock.uptimeMillis() - kep > 2000) { kep = SystemClock.uptimeMillis(); kepernyo(a) }
        }
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** A key pressed, or held ([tartva]): down, its repeats from half a second on every 50 ms, up after a second. */
    private fun kuld(a: Activity, kod: Int, tartva: Boolean = false) {
        val le = SystemClock.uptimeMillis()
        val ismetlesek = if (tartva) (1..10).map { KeyEvent.ACTION_DOWN to it } else emptyList()
        for ((akcio, n) in listOf(KeyEvent.ACTION_DOWN to 0) + ismetlesek + (KeyEvent.ACTION_UP to 0)) {
            if (tartva) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (n == 1) 500 else 50))
            // Each event goes to the window shown then: a dialog opened by the key takes its repeats and its release.
            val dialog = dialog()
            val e = KeyEvent(le, SystemClock.uptimeMillis(), akcio, kod, n, 0, -1, 0, if (n == 1) KeyEvent.FLAG_LONG_PRESS else 0)
            val kezelte = dialog?.dispatchKeyEvent(e) ?: a.dispatchKeyEvent(e)
            // Focus moves as the system's view root would move it for an unhandled D-pad key.
            if (!kezelte && akcio == KeyEvent.ACTION_DOWN) {
                val gyok = dialog?.window?.decorView ?: a.window.decorView
                val irany = when (kod) { KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP; KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                    KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT; KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT; else -> 0 }
                if (irany != 0) gyok.findFocus()?.let { f -> f.focusSearch(irany)?.let { v ->
                    // As the view root does: the new view gets the old one's rectangle, in its own coordinates.
                    val r = Rect(); f.getFocusedRect(r)
                    (gyok as ViewGroup).offsetDescendantRectToMyCoords(f, r); gyok.offsetRectIntoDescendantCoords(v, r)
                    v.requestFocus(irany, r)
                } }
                else if (kod == KeyEvent.KEYCODE_DPAD_CENTER) gyok.findFocus()?.performClick()
                else if (kod == KeyEvent.KEYCODE_BACK) if (dialog != null) dialog.dismiss() else a.onBackPressed()
            }
        }
    }

    /** The on-screen keyboard: [szoveg] typed into the focused text field (a dialog's first), or its Enter/Done key. */
    private fun gepel(a: Activity, szoveg: String?) {
        val gyok = dialog()?.window?.decorView ?: a.window.decorView
        val mezo = gyok.findFocus() as? EditText ?: gyok.mind().firstOrNull { it is EditText && it.isShown } as EditText?
            ?: return println("? nincs szövegmező")
        mezo.requestFocus()
        val ei = EditorInfo()
        val ic = mezo.onCreateInputConnection(ei) ?: return println("? a mező nem szerkeszthető")
        val akcio = ei.imeOptions and EditorInfo.IME_MASK_ACTION
        when {
            szoveg != null -> ic.commitText(szoveg, 1)
            akcio == EditorInfo.IME_ACTION_NONE || akcio == EditorInfo.IME_ACTION_UNSPECIFIED || ei.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0 ->
                listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { ic.sendKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_ENTER)) }
            else -> ic.performEditorAction(akcio)
        }
    }

    /** A finger's tap: on the middle of the screen, or on the shown view whose text contains [szoveg] (a dialog's first). */
    private fun erint(a: Activity, szoveg: String) {
        val dialog = dialog()
        val gyok = dialog?.window?.decorView ?: a.window.decorView
        val r = Rect()
        if (szoveg.isEmpty()) r.set(0, 0, a.window.decorView.width, a.window.decorView.height)
        else {
            val v = gyok.mind().firstOrNull { it is TextView && it.isShown && it.text.contains(szoveg, ignoreCase = true) }
                ?: return println("? nincs ilyen szöveg: $szoveg")
            // Scrolled into view first, as a finger would.
            if (!v.getGlobalVisibleRect(r)) { v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true); shadowOf(Looper.getMainLooper()).idle() }
            val hol = IntArray(2).also { v.getLocationInWindow(it) }
            v.getLocalVisibleRect(r); r.offset(hol[0], hol[1])
        }
        val le = SystemClock.uptimeMillis()
        for (akcio in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            if (akcio == MotionEvent.ACTION_UP) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val e = MotionEvent.obtain(le, SystemClock.uptimeMillis(), akcio, r.exactCenterX(), r.exactCenterY(), 0)
            if (dialog != null && szoveg.isNotEmpty()) dialog.dispatchTouchEvent(e) else a.dispatchTouchEvent(e)
            e.recycle()
        }
    }

    private fun szovegek(a: Activity): String {
        val ki = mutableListOf<String>()
        // The focused view's texts are marked with ▸; in a focused list, only the selected item's.
        fun bejar(v: View, f: Boolean = false) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) ki += (if (f || v.isFocused) "▸" else "") + v.text.toString().replace('\n', ' ')
            val lista = v is AdapterView<*> && v.isFocused
            if (v is ViewGroup) for (i in 0 until v.childCount) v.getChildAt(i).let { bejar(it, f || if (lista) it === (v as AdapterView<*>).selectedView else v.isFocused) }
        }
        bejar(a.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { ki += "‖"; bejar(it) }
        // A toast shows for 2 s (LENGTH_SHORT) or 3.5 s (LENGTH_LONG) from when it was shown, by the wall clock.
        if (ShadowToast.shownToastCount() != tostok) { tostok = ShadowToast.shownToastCount(); tostIdo = System.currentTimeMillis() }
        ShadowToast.getLatestToast()?.takeIf { System.currentTimeMillis() - tostIdo < if (it.duration == Toast.LENGTH_LONG) 3500 else 2000 }
            ?.let { ki += "(toast: ${ShadowToast.getTextOfLatestToast()})" }
        return ki.joinToString(" | ")
    }

    /**
     * The box's own framework setting: a window starts outside touch mode (config_defaultInTouchMode is false
     * on a TV), so the view that the app focuses in a dialog just shown keeps that focus. A phone keeps the framework's value.
     */
    @Implements(Resources::class)
    class Dobozbeallitas : ShadowResources() {
        @RealObject private lateinit var res: Resources

        @Implementation
        fun getBoolean(id: Int): Boolean =
            if (id == erintes && !telefon) false else reflector(Eredeti::class.java, res).getBoolean(id)

        @ForType(Resources::class)
        interface Eredeti { @Direct fun getBoolean(id: Int): Boolean }

        private companion object {
            val erintes by lazy { Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android") }
        }
    }

    private fun kepernyo(a: Activity) {
        val v = a.window.decorView
        if (v.width <= 0 || v.height <= 0) return
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/kepernyo.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
