/*
 * Builds Media3 playback sources for live channels and films. Both elo and film first ask Api.nez
 * for permission and take the ticket from the returned base address, the text after "/t/". They
 * return an Eredmeny holding the item, ticket, error and messages. adatforras rewrites stream
 * requests so that each load uses the ticket current at that moment, and gyorsBetoltes supplies
 * the player's buffer limits. Film data is cached per id for ten minutes and fetched on a
 * background pool while the permission call runs.
 */
package net.lannodor.tvx

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object Forras {

    // Film-adat gyorsítótár: id -> (tárolás ideje, adat)
    private val filmTar = ConcurrentHashMap<Int, Pair<Long, JSONObject>>()

    fun filmTarol(id: Int, j: JSONObject) {
        filmTar[id] = System.currentTimeMillis() to j
    }

    // 10 percnél frissebb tárolt adatot ad vissza, különben újra lekéri.
    private fun filmAdat(id: Int): JSONObject? {
        // An entry stored 540,000 ms ago is returned; at 600,000 ms or older it is fetched again.
        filmTar[id]?.takeIf { System.currentTimeMillis() - it.first < 600_000L }?.let { return it.second }
        // A failed call caches nothing, so the next request retries.
        val json = Api.hiv("/api/film/$id").json ?: return null
        filmTarol(id, json)
        return json
    }

    private val hatter = Executors.newCachedThreadPool()

    /**
     * Playback may start after 1 s of buffered media, or after 2.5 s following a stall, while
     * 15–50 s is kept buffered.
     */
    fun gyorsBetoltes(): LoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            /* minBuffer       */ 15_000,
            /* maxBuffer       */ 50_000,
            /* playback start  */ 1_000,
            /* after rebuffer  */ 2_500,
        )
        .build()

    /** A `/t/` alatti kérésekbe az aktuális jegyet írja be. */
    fun adatforras(jegy: () -> String, ido: Int = 20_000): DataSource.Factory {
        val hitelesito = ResolvingDataSource.Resolver { keres ->
            val forras = keres.uri.toString()
            // jegy() is called for every request, so a renewed ticket reaches later segment loads
            // without rebuilding the source.
            val j = jegy()
            // An empty ticket or a URL outside /t/ passes through untouched. Otherwise only the
            // first segment after /t/ is replaced: ".../t/OLD/a.ts" with ticket NEW becomes
            // ".../t/NEW/a.ts".
            if (j.isEmpty() || !forras.startsWith("https://stream.example/t/"))
                keres
            else keres.withUri(Uri.parse(forras.replace(
                Regex("^(${Regex.escape("https://stream.example")}/t/)[^/]+/"), "$1$j/")))
        }
        // ido sets only the read timeout; the connect timeout stays at 15 s.
        return ResolvingDataSource.Factory(
            DefaultHttpDataSource.Factory().setUserAgent("tvx-android/${BuildConfig.VERSION_NAME}")
                .setConnectTimeoutMs(15_000).setReadTimeoutMs(ido),
            hitelesito)
    }

    /**
     * A null item means failure, or in elo a cancel, which also leaves hiba null.
     */
    class Eredmeny(
        val item: MediaItem?,
        val jegy: String,
        val hiba: String?,
        val uzenetek: JSONArray?,
        val minosegek: List<String> = emptyList(),
        val minoseg: String = "",
    )

    fun elo(id: String, ervenyes: () -> Boolean = { true }): Eredmeny {
        val nez = Api.nez("tv:$id")
        if (!nez.ok) return Eredmeny(null, "", nez.hiba, null)
        val a = nez.json!!
        val alap = a.optString("alap")
        // The ticket is everything after "/t/", so it must be the last part of alap.
        val jegy = alap.substringAfter("/t/")

        val ez = Api.hiv("$alap/api/indit/$id", null, false)
        val hls = ez.json?.optString("hls")
        if (!ez.ok || hls.isNullOrEmpty())
            return Eredmeny(null, jegy, "Az adás most nem indítható (${ez.kod}).",
                            a.optJSONArray("uzenetek"))
        val url = alap + hls
        // Megvárja, amíg a lejátszási lista már szegmenst tartalmaz.
        for (proba in 0 until 40) {
            // ervenyes lets the caller stop waiting; the result then carries neither item nor
            // error.
            if (!ervenyes()) return Eredmeny(null, jegy, null, null)
            val sz = Api.hiv(url, null, false, ido = 5_000)
            if (sz.ok && sz.szoveg.contains(".ts")) break
            Thread.sleep(250)
        }
        return Eredmeny(
            MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build(),
            jegy, null, a.optJSONArray("uzenetek"))
    }

    fun film(ctx: Context, id: Int): Eredmeny {
        // A film adatai a háttérben töltődnek, amíg a nézés engedélyezése zajlik.
        val ado = hatter.submit<JSONObject?> { filmAdat(id) }
        val nez = Api.nez("film:$id")
        if (!nez.ok)
            return Eredmeny(null, "", nez.hiba, null)
        val a = nez.json!!
        val alap = a.optString("alap")
        val jegy = alap.substringAfter("/t/")
        // The wait is capped at 20 s; a timeout or any exception becomes the error result.
        val adat = try { ado.get(20, TimeUnit.SECONDS) } catch (e: Exception) { null }
            ?: return Eredmeny(null, jegy, t("A film adatai nem tölthetők be."),
                               a.optJSONArray("uzenetek"))
        val valtozatok = adat.optJSONArray("valtozatok") ?: JSONArray()
        // A mentett minőségű változat (4K kivételével), különben az alapváltozat.
        var valasztott: JSONObject? = null
        // A null preference never matches, because optString yields a string. A saved "4K" is
        // skipped and falls through to the base variant.
        val pref = ctx.getSharedPreferences("tvx", Context.MODE_PRIVATE).getString("minoseg", null)
        for (i in 0 until valtozatok.length()) {
            val valtozat = valtozatok.getJSONObject(i)
            // If several variants match, the last one wins.
            if (valtozat.optString("minoseg") == pref && valtozat.optString("minoseg") != "4K") valasztott = valtozat
        }
        // If no variant is marked base either, valasztott stays null and the film-level variant id
        // and subtitles are used.
        if (valasztott == null) for (i in 0 until valtozatok.length()) {
            val valtozat = valtozatok.getJSONObject(i)
            if (valtozat.optBoolean("alap")) valasztott = valtozat
        }
        // Without a chosen variant, the film-level id is used; optInt gives 0 if that is missing
        // too.
        val v = valasztott?.optInt("id") ?: adat.optInt("valtozat")
        val valtozatUt = "$alap/film/$id/$v"

        val fs = valasztott?.optJSONArray("feliratok") ?: adat.optJSONArray("feliratok") ?: JSONArray()
        // Languages are cut to two letters, so "hun" becomes "hu". Flags 0 leave every subtitle
        // unselected by default.
        val feliratok = (0 until fs.length()).map { i ->
            val s = fs.getJSONObject(i)
            MediaItem.SubtitleConfiguration.Builder(
                Uri.parse(valtozatUt + "/felirat/" + s.optInt("n") + ".vtt"))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage(s.optString("nyelv").take(2))
                .setLabel(s.optString("cimke"))
                .setSelectionFlags(0).build()
        }

        // sid() gives each call a new random path segment.
        val item = MediaItem.Builder()
            .setUri("$valtozatUt/s/${sid()}/index.m3u8")
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .setSubtitleConfigurations(feliratok)
            .build()
        // Distinct, non-empty quality names in order of first appearance.
        val minosegek = (0 until valtozatok.length()).map { valtozatok.getJSONObject(it).optString("minoseg") }
            .filter { it.isNotEmpty() }.distinct()
        return Eredmeny(item, jegy, null,
            a.optJSONArray("uzenetek"), minosegek, valasztott?.optString("minoseg") ?: "")
    }

    /**
     * Twelve characters, each drawn from 36 symbols.
     */
    private fun sid(): String = SecureRandom().let { r ->
        (1..12).map { "abcdefghijklmnopqrstuvwxyz0123456789"[r.nextInt(36)] }.joinToString("")
    }
}
