// Stands in for the stream server https://stream.example, the `alap` the portal hands out
// (https://stream.example/t/<ticket>): live channel start, live and film HLS playlists, .ts segments and
// WebVTT subtitles. Every request is checked against the live tickets and logged with its ticket.
package net.lannodor.tvx.stub

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The committed 1 s segments (AAC + H.264), in order. */
val SZEGMENSEK by lazy { (0 until 100).map { File(DIR, "media/elo$it.ts") }.takeWhile { it.exists() }.map { it.readBytes() } }
/**
 * The same segments split for the channels marked "ket_hang": the picture (v) and two language-tagged audio
 * renditions (hu, ro). HLS players take one audio track from a segment, so languages come as renditions.
 */
val KET_HANG by lazy { listOf("v", "hu", "ro").associateWith { s -> SZEGMENSEK.indices.map { File(DIR, "media/ket-$s$it.ts").readBytes() } } }
const val KET_HANG_MESTER = "#EXTM3U\n#EXT-X-VERSION:3\n" +
    "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"hang\",LANGUAGE=\"hu\",NAME=\"Magyar\",DEFAULT=YES,AUTOSELECT=YES,URI=\"hu.m3u8\"\n" +
    "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"hang\",LANGUAGE=\"ro\",NAME=\"Română\",DEFAULT=NO,AUTOSELECT=YES,URI=\"ro.m3u8\"\n" +
    "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"avc1.42c00a,mp4a.40.2\",AUDIO=\"hang\"\nv.m3u8\n"

/** When each device last started each channel (ms); the playlist gets segments a second later. */
val inditva = ConcurrentHashMap<String, Long>()

fun folyam(x: HttpExchange, ut: String) {
    val (j, resz) = Regex("^/t/([^/]+)(/.*)$").find(ut)?.destructured ?: return x.kuld(404, hiba("Nincs ilyen cím."))
    val jegy = jegyek[j]?.takeIf { it.lejar > System.currentTimeMillis() }
    naploz("folyam", jegy?.titok, "jegy" to j, "ut" to resz, "ervenyes" to (jegy != null))
    if (jegy == null) return x.kuld(403, hiba("Érvénytelen vagy lejárt jegy."))
    val (fajta, id, tobbi) = Regex("^/(api/indit|live|film)/([^/]+)/?(.*)$").find(resz)?.destructured
        ?: return x.kuld(404, hiba("Nincs ilyen cím."))
    if (jegy.mit != (if (fajta == "film") "film:" else "tv:") + id) return x.kuld(403, hiba("A jegy nem erre a műsorra szól."))
    val n = SZEGMENSEK.size
    val kulcs = "${jegy.titok}|$id"
    val ket = fajta == "live" && Adat.csatornak.any { it.getString("id") == id && it.optBoolean("ket_hang") }
    // A rendition's playlist and segments: v.m3u8, v/<n>.ts and the same for hu and ro.
    val sav = tobbi.substringBefore('/').removeSuffix(".m3u8").takeIf { ket && it in KET_HANG }
    when {
        fajta == "api/indit" -> {
            inditva[kulcs] = System.currentTimeMillis()
            x.kuld(200, JSONObject().put("hls", "/live/$id/index.m3u8"))
        }
        ket && tobbi == "index.m3u8" -> x.kuld(200, KET_HANG_MESTER, "application/vnd.apple.mpegurl")
        fajta == "live" && tobbi == (sav?.let { "$it.m3u8" } ?: "index.m3u8") -> {
            val t = (System.currentTimeMillis() - (inditva[kulcs] ?: return x.kuld(404, hiba("Az adás nincs elindítva.")))) / 1000
            // Ready after 1 s with 5 segments, then one more each second, cycling the files with a
            // discontinuity where the cycle starts again. The window keeps the last 5 minutes, so a player
            // on Robolectric's slower clock does not fall behind it.
            val vege = if (t >= 1) t + 4 else 0
            val elso = maxOf(0, vege - 300)
            val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:$elso\n")
                .append("#EXT-X-DISCONTINUITY-SEQUENCE:${elso / n}\n")
            for (k in elso until vege) {
                if (k > elso && k % n == 0L) sb.append("#EXT-X-DISCONTINUITY\n")
                sb.append("#EXTINF:1.000,\n${sav?.let { "$it/" } ?: ""}$k.ts\n")
            }
            x.kuld(200, sb, "application/vnd.apple.mpegurl")
        }
        fajta == "live" && tobbi.endsWith(".ts") ->
            x.kuld(200, (sav?.let { KET_HANG.getValue(it) } ?: SZEGMENSEK)[(tobbi.substringAfter('/').removeSuffix(".ts").toLongOrNull() ?: return x.kuld(404, "")).mod(n)], "video/mp2t")
        else -> {
            val (v, sid, fel) = Regex("^(\\d+)/(?:s/([^/]+)/index\\.m3u8|s/[^/]+/(\\d+)\\.ts|felirat/(\\d+)\\.vtt)$").find(tobbi)?.let {
                Triple(it.groupValues[1], it.groupValues[2], it.groupValues[4])
            } ?: return x.kuld(404, hiba("Nincs ilyen cím."))
            val f = film(id.toIntOrNull()) ?: return x.kuld(404, hiba("Nincs ilyen film."))
            val valt = f.getJSONArray("valtozatok").lista().find { it.getInt("id").toString() == v }
                ?: return x.kuld(404, hiba("Nincs ilyen változat."))
            when {
                sid.isNotEmpty() -> x.kuld(200, StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n")
                    .append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                    // A part of a series is the segments once; a film is a minute of them, cycled, so it can be resumed.
                    .apply { for (k in 0 until if (f.optString("tipus") == "epizod") n else 60) {
                        if (k > 0 && k % n == 0) append("#EXT-X-DISCONTINUITY\n")
                        append("#EXTINF:1.000,\n$k.ts\n") } }.append("#EXT-X-ENDLIST\n"),
                    "application/vnd.apple.mpegurl")
                fel.isNotEmpty() -> {
                    val s = valt.getJSONArray("feliratok").lista().find { it.getInt("n").toString() == fel }
                        ?: return x.kuld(404, hiba("Nincs ilyen felirat."))
                    x.kuld(200, "WEBVTT\n\n00:00:00.200 --> 00:00:02.000\n${f.getString("cim")}\n\n" +
                        "00:00:02.000 --> 00:00:04.000\n${s.getString("cimke")} (${s.getString("nyelv")})\n", "text/vtt; charset=utf-8")
                }
                else -> x.kuld(200, SZEGMENSEK[tobbi.substringAfterLast('/').removeSuffix(".ts").toInt() % n], "video/mp2t")
            }
        }
    }
}
