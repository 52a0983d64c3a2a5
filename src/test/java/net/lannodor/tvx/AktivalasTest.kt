package net.lannodor.tvx

import android.content.pm.PackageManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Aktiválás a stub portál ellen, és a portál kiesésekor a hibapanel.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AktivalasTest {
    @Before
    fun tv() = shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)

    @Test
    fun kodotMutatMajdAKezdokepetNyitja() {
        Stub.indit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val kod = a.findViewById<TextView>(R.id.kod)
        varj { a.findViewById<View>(R.id.aktivalas).visibility == View.VISIBLE && kod.text.isNotEmpty() }
        assertTrue(kod.text.toString(), kod.text.matches(Regex("\\d{3}-\\d{3}")))
        assertTrue(a.findViewById<TextView>(R.id.kod_info).text.contains("15"))
        Stub.parancs("aktival", JSONObject().put("kod", kod.text.toString().replace("-", "")))
        val menu = a.findViewById<LinearLayout>(R.id.menu)
        varj { a.findViewById<View>(R.id.kezdo).visibility == View.VISIBLE && menu.childCount > 0 }
        assertEquals(listOf("tv", "video", "radio", "info", "beallitasok"), (0 until menu.childCount).map { menu.getChildAt(it).tag })
        a.finish()
    }

    @Test
    fun aPortalKiesesekorHibapanel() {
        Stub.indit()
        Stub.parancs("portal", JSONObject().put("le", true))
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            varj { a.findViewById<View>(R.id.hiba).visibility == View.VISIBLE }
            assertEquals(t("A szolgáltatás most nem érhető el."), a.findViewById<TextView>(R.id.hiba_szoveg).text.toString())
            Stub.parancs("portal", JSONObject().put("le", false))
            // 10 mp múlva újrapróbálja: az új eszköz az aktiváló kódot kapja.
            varj(60_000) { a.findViewById<View>(R.id.aktivalas).visibility == View.VISIBLE }
            a.finish()
        } finally { Stub.parancs("portal", JSONObject().put("le", false)) }
    }
}
