// Stands in for the media host https://media.example (posters, backdrops, photos, channel logos, radio icons,
// radio streams), for https://tv.example (background music streams) and for the update gate
// https://kapu.example (Api.KAPU: version info and the package file).
package net.lannodor.tvx.stub

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.io.File
import java.io.IOException

fun fajl(nev: String): ByteArray = File(DIR, "media/$nev").readBytes()

fun media(x: HttpExchange, ut: String) {
    val m = Regex("^/(film|szemely|logo|radio/ikon|radio/s)/([^/.]+)(?:/(poster|fanart))?(\\.jpg|\\.png)?$").find(ut)
        ?: return x.kuld(404, "")
    val (hol, id, kep) = m.destructured
    val van = when (hol) {
        "film" -> kep.isNotEmpty() && film(id.toIntOrNull())?.optInt(if (kep == "poster") "borito" else "hatter") == 1
        "szemely" -> Adat.mozi.getJSONObject("szemelyek").optJSONArray(id)?.optInt(1) == 1
        "logo" -> Adat.csatornak.any { it.getString("id") == id && it.optInt("logo") == 1 }
        else -> Adat.radiok.any { it.getString("id") == id && (hol == "radio/s" || it.optInt("ikon") == 1) }
    }
    when {
        !van -> x.kuld(404, "")
        hol == "radio/s" -> hang(x, "radio", "radio.mp3", "audio/mpeg")
        hol == "film" -> x.kuld(200, fajl("$kep.jpg"), "image/jpeg")
        hol == "szemely" -> x.kuld(200, fajl("szemely.jpg"), "image/jpeg")
        else -> x.kuld(200, fajl(if (hol == "logo") "logo.png" else "ikon.png"), "image/png")
    }
}

/** Background music: https://tv.example/radio/s/<id>. */
fun zene(x: HttpExchange, ut: String) {
    val id = ut.removePrefix("/radio/s/")
    if (Adat.radio.getJSONArray("hatterzene").lista().none { it.getString("id") == id }) return x.kuld(404, "")
    hang(x, "zene", "zene.aac", "audio/aac")
}

/** A live-like stream for a device with a valid Bearer: the file (3 s long) repeated endlessly in real time, chunked, no length. */
fun hang(x: HttpExchange, tipus: String, nev: String, mime: String) {
    val e = x.eszkoz()
    naploz(tipus, e?.titok, "ut" to x.requestURI.path)
    if (e == null) return x.kuld(401, hiba("Az eszköz nincs aktiválva."))
    val b = fajl(nev)
    x.responseHeaders.set("Content-Type", mime)
    x.sendResponseHeaders(200, 0)
    try {
        for (i in 0..Int.MAX_VALUE) { x.responseBody.write(b); x.responseBody.flush(); if (i > 0) Thread.sleep(3000) }
    } catch (_: IOException) {}
}

fun kapu(x: HttpExchange, ut: String) {
    // Unreachable: the connection closes without an answer.
    if (kapuLe) return
    val nev = Adat.verzio.getString("nev")
    when (ut) {
        "/api/verzio" -> x.kuld(200, JSONObject().put("kod", Adat.verzio.getInt("kod")).put("nev", nev)
            .put("fajl", "https://kapu.example/tvx-$nev.apk"))
        "/tvx-$nev.apk" -> x.kuld(200, fajl("tvx.apk"), "application/vnd.android.package-archive")
        else -> x.kuld(404, "")
    }
}
