/*
 * Robolectric tests for the update flow: MainActivity offering a newer version that the stub
 * reports, and the manual check reached from a BeallitasokActivity row. Setup starts the stub and
 * sets the leanback feature. Teardown sends version 25 / "0.20.1" back to the stub along with kapu
 * le=false. The helpers wait for a showing dialog or a given toast text, and keres clicks the
 * first clickable view that contains the "Frissítés keresése" label. A test moves through the
 * offer, the install-permission detour, and the download, whose result is compared with
 * stubs/media/tvx.apk byte for byte.
 */
package net.lannodor.tvx

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView

import java.io.File

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// Frissítés a portál jelzésére és a Beállítások „Frissítés keresése” sorából, a stub kapuja ellen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class FrissitesTest {
    /**
     * A getter, so each access asks RuntimeEnvironment for the application again.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun elott() { Stub.indit(); shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true) }

    @After
    fun vissza() { verzio(25, "0.20.1"); Stub.parancs("kapu", JSONObject().put("le", false)) }

    /**
     * Sends the stub a version code and name for the portal to report.
     */
    private fun verzio(kod: Int, nev: String) = Stub.parancs("verzio", JSONObject().put("kod", kod).put("nev", nev))
    /**
     * The safe call lets the condition run while no dialog exists yet.
     */
    private fun ajanlat(): AlertDialog { varj { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }; return ShadowAlertDialog.getLatestAlertDialog() }
    /**
     * Only the latest toast is compared, so a later toast with different text hides an earlier
     * match.
     */
    private fun toast(s: String) = varj { ShadowToast.getTextOfLatestToast() == s }

    /** Beállítások → „Frissítés keresése”. */
    private fun keres(): Activity = Robolectric.buildActivity(BeallitasokActivity::class.java).setup().get().also { a ->
        a.window.decorView.mind().first { it.isClickable && it.mind().any { v -> v is TextView && v.text == t("Frissítés keresése") } }.performClick()
    }

    /**
     * Covers the whole update path: the offer, "Later", the manual check, the permission detour
     * and the download.
     */
    @Test
    fun felajanlLetoltTelepit() {
        // Version 26 is newer than the 0.20.1 that the teardown restores, and installs are not
        // allowed at first.
        aktival(app); verzio(26, "0.21.0"); shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // MainActivity is expected to show the offer by itself after the portal reports the newer
        // version.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the offer dialog that the portal's report opens.
        var d = ajanlat()
        // The message names the offered version first and the current one second.
        assertEquals(String.format(t("A TVX %s verziója elérhető (most: %s). Frissíted most?"), "0.21.0", "0.20.1"), shadowOf(d).message)
        // „Később”: a portál jelzése ezt a verziót már nem hozza elő, a kézi keresés igen.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        // Frissites.jelzett is given version 26 again after the "Later" button was pressed.
        Frissites.jelzett(a, 26)
        // The latest dialog is still the dismissed one, so isShowing being false shows that no new
        // offer was opened.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // The manual check offers the same version again.
        keres(); d = ajanlat()
        // Telepítési engedély nélkül szól, és a beállítását nyitja.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Without install permission, accepting the offer only shows this toast.
        toast(t("A frissítéshez engedélyezd a TVX-nek az alkalmazások telepítését, aztán indítsd újra a TVX-et."))
        // The settings screen is started through the application, so it is read from the app's
        // shadow, not the activity's.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Install permission is granted before the second attempt.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The second manual check is accepted straight away.
        keres(); ajanlat().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The download toast comes before the install intent.
        toast(t("Letöltés…"))
        // Holds the install intent captured inside the condition below.
        var i: Intent? = null
        // nextStartedActivity removes the intent when read, so it is saved into i inside the
        // condition.
        varj { shadowOf(app).nextStartedActivity?.also { i = it } != null }
        // The installer intent carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", i!!.type)
        // The read grant must be set so that the installer can open the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, i!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The downloaded file, read through the content resolver, must equal stubs/media/tvx.apk,
        // a path relative to the working directory.
        assertArrayEquals(File("stubs/media/tvx.apk").readBytes(), app.contentResolver.openInputStream(i!!.data!!)!!.readBytes())
    }

    /**
     * The manual check when no newer version is reported, and again with kapu le=true.
     */
    @Test
    fun legfrissebbVagyElerhetetlen() {
        // With the version that the teardown restores, the manual check reports the app as up to
        // date.
        keres(); toast(String.format(t("Ez a legfrissebb verzió (%s)."), "0.20.1"))
        // kapu le=true makes the same check end with the unreachable toast; vissza sends le=false
        // again.
        Stub.parancs("kapu", JSONObject().put("le", true))
        // The manual check runs again after the kapu change.
        keres(); toast(t("A portál most nem érhető el, próbáld később."))
    }

    /**
     * A download that fails after the offer was accepted.
     */
    @Test
    fun sikertelenLetoltes() {
        // A newer version is reported and installing is allowed, so only the download itself can
        // fail.
        verzio(26, "0.21.0"); shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The offer is taken while the stub still answers normally.
        keres(); val d = ajanlat()
        // kapu is set only after the offer is shown, so the failure hits the download, not the
        // version check.
        Stub.parancs("kapu", JSONObject().put("le", true))
        // Accepting the offer starts the download.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The failed download ends with its own toast.
        toast(t("A letöltés nem sikerült, próbáld később."))
    }
}
