// Stands in for the operator's portal https://portal.example (Api.PORTAL): devices and activation codes,
// subscriptions, messages, home-screen data, channels and guide, film data, watch tickets; and for the
// operator itself (POST /operator/<parancs>, or `PortalKt <parancs> '<json>'` from the command line).
// main() serves all five hosts (portal, stream, media, tv, kapu .example) on 127.0.0.1:443.
package net.lannodor.tvx.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

val DIR = File(System.getProperty("tvx.stub.dir", "stubs"))

/** The data files in stubs/data, read once. */
object Adat {
    private fun f(n: String) = File(DIR, "data/$n.json").readText()
    val eszkoz = JSONObject(f("eszkoz"))
    val verzio: JSONObject = eszkoz.getJSONObject("verzio")
    val kezdo = JSONObject(f("kezdo"))
    val nevnap = JSONArray(f("nevnap"))
    val helysegek = JSONArray(f("helysegek")).tombok()
    val csatornak = JSONArray(f("csatornak")).lista()
    val radio = JSONObject(f("radiok"))
    val radiok = radio.getJSONArray("radiok").lista()
    val mozi = JSONObject(f("filmek"))
    val filmek = mozi.getJSONArray("filmek").lista()
}

class Eszkoz(val titok: String) {
    var modell = ""
    var aktivalva = false
    /** Subscription as /en and /info give it: allapot, uzenet, szolgaltatasok, allas, ervenyes_ig, … */
    val el = JSONObject()
    val uzenetek = ArrayList<JSONObject>()
}

class Jegy(val titok: String, val mit: String, val kiadva: Long, @Volatile var lejar: Long)

val eszkozok = ConcurrentHashMap<String, Eszkoz>()
val kodok = ConcurrentHashMap<String, Pair<String, Long>>()   // kod -> titok, lejár (s)
val jegyek = ConcurrentHashMap<String, Jegy>()
val naplo = ArrayList<JSONObject>()
@Volatile var kapuLe = false
@Volatile var portalLe = false
private var uzenetSzam = 0
private val zar = Any()
private val IDO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

fun JSONArray.lista() = (0 until length()).map { getJSONObject(it) }
fun JSONArray.tombok() = (0 until length()).map { getJSONArray(it) }
fun JSONObject.masol(vararg k: String) = JSONObject().also { j -> k.forEach { j.put(it, opt(it)) } }
fun hiba(s: String) = JSONObject().put("hiba", s)
fun most() = System.currentTimeMillis() / 1000
fun ido(): String = LocalDateTime.now().format(IDO)
fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

fun naploz(tipus: String, titok: String?, vararg p: Pair<String, Any?>) {
    val j = JSONObject().put("ido", System.currentTimeMillis()).put("tipus", tipus).put("titok", titok)
    p.forEach { j.put(it.first, it.second) }
    synchronized(naplo) { naplo.add(j); if (naplo.size > 20000) naplo.removeAt(0) }
}

fun HttpExchange.kuld(kod: Int, v: Any, tipus: String = "application/json; charset=utf-8") {
    val b = v as? ByteArray ?: v.toString().toByteArray()
    responseHeaders.set("Content-Type", tipus)
    sendResponseHeaders(kod, if (b.isEmpty()) -1 else b.size.toLong())
    responseBody.write(b)
}

fun HttpExchange.torzs() = requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }

/** The device behind the Bearer secret, if it is activated. */
fun HttpExchange.eszkoz(): Eszkoz? =
    requestHeaders.getFirst("Authorization")?.let { eszkozok[it.removePrefix("Bearer ")] }?.takeIf { it.aktivalva }

fun main(args: Array<String>) {
    val ks = System.getProperty("tvx.stub.keystore", "target/tvx-stub.jks")
    if (args.isNotEmpty()) {
        System.setProperty("javax.net.ssl.trustStore", ks)
        System.setProperty("javax.net.ssl.trustStorePassword", "tvxstub")
        return println(parancs(args[0], args.getOrElse(1) { "{}" }))
    }
    val k = KeyStore.getInstance("JKS").apply { File(ks).inputStream().use { load(it, "tvxstub".toCharArray()) } }
    val ssl = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("SunX509").apply { init(k, "tvxstub".toCharArray()) }.keyManagers, null, null)
    }
    Adat.filmek   // a broken data file shows at start
    HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50).apply {
        httpsConfigurator = HttpsConfigurator(ssl)
        executor = Executors.newCachedThreadPool()
        createContext("/") { x -> kezel(x) }
        start()
    }
    println("TVX stub: https://{portal,stream,media,tv,kapu}.example at 127.0.0.1:443, data ${DIR.absolutePath}")
}

/** Posts an operator command to the running stub and gives its answer. */
fun parancs(ut: String, torzs: String): String {
    val c = URL("https://portal.example/operator/$ut").openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(torzs.toByteArray()) }
    return (if (c.responseCode >= 400) c.errorStream else c.inputStream).bufferedReader().use { it.readText() }
}

fun kezel(x: HttpExchange) {
    val host = x.requestHeaders.getFirst("Host")?.substringBefore(':')
    try {
        val ut = x.requestURI.path
        when (host) {
            "portal.example" -> synchronized(zar) { portal(x, ut) }
            "stream.example" -> folyam(x, ut)
            "media.example" -> media(x, ut)
            "tv.example" -> zene(x, ut)
            "kapu.example" -> kapu(x, ut)
            else -> x.kuld(404, hiba("Ismeretlen host."))
        }
    } catch (e: Exception) {
        e.printStackTrace()
        runCatching { x.kuld(500, hiba(e.toString())) }
    } finally {
        x.close()
        println("${LocalTime.now().toString().take(12)} ${x.requestMethod} https://$host${x.requestURI} ${x.responseCode}")
    }
}

fun portal(x: HttpExchange, ut: String) {
    if (ut.startsWith("/operator/")) return operator(x, ut.removePrefix("/operator/"), x.torzs())
    if (portalLe) return x.kuld(503, "")
    if (ut == "/api/eszkoz/kod") return x.kuld(200, kod(x.torzs()))
    val e = x.eszkoz() ?: return x.kuld(401, hiba("Az eszköz nincs aktiválva."))
    naploz("allapot", e.titok, "ut" to ut, "ertek" to x.requestHeaders.getFirst("X-TVX-Allapot"))
    val q = x.requestURI.rawQuery?.split('&')?.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    } ?: emptyMap()
    val ok = JSONObject().put("ok", true)
    when {
        ut == "/api/eszkoz/en" -> x.kuld(200, en(e))
        ut == "/api/eszkoz/info" -> x.kuld(200, info(e))
        ut.startsWith("/api/eszkoz/uzenet/") -> {
            val u = e.uzenetek.find { it.getInt("id") == ut.substringAfterLast('/').toIntOrNull() }
                ?: return x.kuld(404, hiba("Nincs ilyen üzenet."))
            val b = x.torzs()
            val es = b.optString("esemeny")
            naploz("uzenet", e.titok, "id" to u.getInt("id"), "esemeny" to es, "valasz" to b.opt("valasz"))
            if (es == "valasz") u.put("valasz", b.optString("valasz"))
            if (es == "nyugtazta" || es == "valasz") u.put("olvasva", ido())
            x.kuld(200, ok)
        }
        ut == "/api/eszkoz/hiba" -> { naploz("hiba", e.titok, "szoveg" to x.torzs().optString("szoveg")); x.kuld(200, ok) }
        // Everything below needs an active subscription.
        e.el.optString("allapot") != "aktiv" -> x.kuld(403, hiba(e.el.optString("uzenet").ifEmpty { "Az előfizetés nem aktív." }))
        ut == "/api/eszkoz/kezdo" -> x.kuld(200, kezdo(q))
        ut == "/api/eszkoz/bongesz" -> x.kuld(200, JSONObject().put("alap", "https://media.example"))
        ut == "/api/eszkoz/hatterzene" -> x.kuld(200, Adat.radio.getJSONArray("hatterzene"))
        ut == "/api/eszkoz/helyseg" -> x.kuld(200, JSONArray(Adat.helysegek.filter { norm(it.getString(0)).contains(norm(q["q"] ?: "")) }
            .map { JSONObject().put("teljes", "${it[0]}, ${it[1]}").put("nev", it[0]).put("lat", it[2]).put("lon", it[3]) }))
        ut == "/api/eszkoz/nez" -> nez(x, e, x.torzs().optString("mit"))
        ut == "/api/eszkoz/leall" -> {
            // A stop racing a start made on another screen (within 3 s) leaves that fresh ticket alone.
            val ig = System.currentTimeMillis() - 3000
            jegyek.values.removeIf { it.titok == e.titok && it.kiadva < ig }
            naploz("leall", e.titok); x.kuld(200, ok)
        }
        ut == "/api/csatornak" -> x.kuld(200, JSONArray(Adat.csatornak.map { c ->
            c.masol("id", "nev", "csoport").apply { if (c.optInt("logo") == 1) put("logo", "/logo/${c.getString("id")}.png") } }))
        ut == "/api/epg/most" -> x.kuld(200, JSONObject().apply {
            Adat.csatornak.forEach { c -> put(c.getString("id"), JSONArray(musor(c, most(), most() + 6 * 3600).take(4).map { JSONArray().put(it[0]).put(it[1]).put(it[2]) })) } })
        ut.startsWith("/api/epg/") -> {
            val c = Adat.csatornak.find { it.getString("id") == ut.substringAfterLast('/') } ?: return x.kuld(404, hiba("Nincs ilyen csatorna."))
            val ma = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
            x.kuld(200, JSONObject().put("musor", JSONArray(musor(c, ma - 86400, ma + 5 * 86400))))
        }
        ut == "/api/filmek" -> x.kuld(200, JSONArray(Adat.filmek.map { katalogus(it) }))
        ut.startsWith("/api/film/") -> x.kuld(200, film(ut.substringAfterLast('/').toIntOrNull()) ?: return x.kuld(404, hiba("Nincs ilyen film.")))
        ut == "/api/radiok" -> x.kuld(200, JSONArray(Adat.radiok.map { r ->
            r.masol("id", "nev", "kategoria", "cimkek", "orszag")
                .put("ikon", if (r.optInt("ikon") == 1) "https://media.example/radio/ikon/${r.getString("id")}.png" else "") }))
        ut.startsWith("/api/radio/most/") -> {
            val m = (Adat.radiok.find { it.getString("id") == ut.substringAfterLast('/') } ?: return x.kuld(404, hiba("Nincs ilyen rádió.")))
                .getJSONArray("musor")
            // The title changes every 30 s.
            x.kuld(200, JSONObject().put("cim", m[(most() / 30 % m.length()).toInt()]))
        }
        else -> x.kuld(404, hiba("Nincs ilyen végpont."))
    }
}

fun kod(b: JSONObject): JSONObject {
    val e = eszkozok.getOrPut(b.optString("titok")) { Eszkoz(b.optString("titok")) }
    e.modell = b.optString("modell")
    if (e.aktivalva && e.el.optString("allapot") == "aktiv") return JSONObject().put("allapot", "aktiv")
    kodok.values.removeIf { it.second < most() }
    val kod = generateSequence { "%06d".format(Random.nextInt(1_000_000)) }.first { !kodok.containsKey(it) }
    kodok[kod] = e.titok to most() + 900
    return JSONObject().put("kod", kod).put("lejar", most() + 900).put("allapot", e.el.optString("allapot", "uj"))
}

/** First activation: the subscription and the welcome messages from data/eszkoz.json. */
fun aktival(e: Eszkoz) {
    if (e.aktivalva) return
    val d = Adat.eszkoz.getJSONObject("elofizetes")
    d.keys().forEach { e.el.put(it, d.get(it)) }
    val ig = LocalDate.now().plusDays(d.optLong("napok"))
    e.el.put("ervenyes_ig", ig.toString()).put("haladek_ig", ig.plusDays(d.optLong("haladek")).toString())
    Adat.eszkoz.getJSONArray("uzenetek").lista().forEach { uzenet(e, it) }
    e.aktivalva = true
}

fun uzenet(e: Eszkoz, u: JSONObject) = JSONObject().put("id", ++uzenetSzam).put("szint", u.optString("szint", "altalanos"))
    .put("mikor", ido()).put("szoveg", u.optString("szoveg")).put("kerdes", u.optBoolean("kerdes"))
    .put("valasz", JSONObject.NULL).put("olvasva", JSONObject.NULL).also { e.uzenetek.add(it) }

/** Urgent messages not yet acknowledged or answered. */
fun surgos(e: Eszkoz) = JSONArray(e.uzenetek.filter { it.isNull("olvasva") && it.getString("szint") in setOf("surgos", "nagyon_surgos") }
    .map { it.masol("id", "szint", "szoveg", "kerdes") })

fun en(e: Eszkoz) = e.el.masol("allapot", "uzenet", "szolgaltatasok", "figyelmeztetes")
    .put("olvasatlan", e.uzenetek.count { it.isNull("olvasva") }).put("app_verzio", Adat.verzio.getInt("kod")).put("uzenetek", surgos(e))

fun info(e: Eszkoz): JSONObject {
    val j = JSONObject(e.el, e.el.keys().asSequence().toList().toTypedArray())
    runCatching { j.put("napok", ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(j.getString("ervenyes_ig"))).coerceAtLeast(0)) }
    return j.put("aktiv", j.optString("allapot") == "aktiv").put("eszkoz", e.modell).put("uzenetek", JSONArray(e.uzenetek.reversed()))
}

fun nez(x: HttpExchange, e: Eszkoz, mit: String) {
    val id = mit.substringAfter(':')
    val (szolg, van) = when (mit.substringBefore(':')) {
        "tv" -> "tv" to Adat.csatornak.any { it.getString("id") == id }
        "film" -> "filmarchivum" to (film(id.toIntOrNull()) != null)
        "radio" -> "radio" to Adat.radiok.any { it.getString("id") == id }
        else -> return x.kuld(400, hiba("Ismeretlen kérés: $mit"))
    }
    if (!van) return x.kuld(404, hiba("Nincs ilyen műsor."))
    if (e.el.optJSONArray("szolgaltatasok")?.let { a -> (0 until a.length()).any { a.getString(it) == szolg } } != true)
        return x.kuld(403, hiba("Az előfizetése ezt nem tartalmazza."))
    val t = System.currentTimeMillis()
    jegyek.values.removeIf { it.lejar < t }
    // A renewed ticket replaces the old one, which still works for a minute.
    jegyek.values.forEach { if (it.titok == e.titok && it.mit == mit) it.lejar = minOf(it.lejar, t + 60_000) }
    val j = UUID.randomUUID().toString().replace("-", "").take(16)
    jegyek[j] = Jegy(e.titok, mit, t, t + 180_000)
    naploz("nez", e.titok, "mit" to mit, "jegy" to j)
    x.kuld(200, JSONObject().put("alap", "https://stream.example/t/$j").put("uzenetek", surgos(e)))
}

fun operator(x: HttpExchange, cmd: String, b: JSONObject) {
    val e = eszkozok[b.optString("titok")]
    val v: JSONObject = when (cmd) {
        "aktival" -> {
            val kod = b.optString("kod").filter { it.isDigit() }
            val (titok, lejar) = kodok[kod]?.takeIf { it.second >= most() } ?: return x.kuld(404, hiba("Nincs ilyen érvényes kód: $kod"))
            kodok.remove(kod)
            aktival(eszkozok.getValue(titok))
            JSONObject().put("titok", titok)
        }
        "eszkoz" -> {
            val d = eszkozok.getOrPut(b.optString("titok").ifEmpty { return x.kuld(400, hiba("titok?")) }) { Eszkoz(b.getString("titok")) }
            aktival(d)
            b.keys().forEach { if (it != "titok") d.el.put(it, b.get(it)) }
            info(d)
        }
        "uzenet" -> JSONObject().put("id", uzenet(e ?: return x.kuld(404, hiba("Nincs ilyen eszköz.")), b).getInt("id"))
        "verzio" -> Adat.verzio.put("kod", b.getInt("kod")).put("nev", b.getString("nev"))
        "kapu" -> { kapuLe = b.optBoolean("le"); JSONObject().put("le", kapuLe) }
        "portal" -> { portalLe = b.optBoolean("le"); JSONObject().put("le", portalLe) }
        "naplo" -> JSONObject().put("esemenyek", JSONArray(synchronized(naplo) {
            naplo.filter { (!b.has("titok") || it.optString("titok") == b.getString("titok")) && (!b.has("tipus") || it.optString("tipus") == b.getString("tipus")) } }))
        else -> return x.kuld(404, hiba("Ismeretlen parancs: $cmd"))
    }
    x.kuld(200, v)
}

// ── home screen ──────────────────────────────────────────────────────

fun kezdo(q: Map<String, String>): JSONObject {
    val alap = Adat.helysegek.first { it.getString(0) == Adat.kezdo.getString("hely") }
    val ma = LocalDate.now()
    val nevnap = JSONObject()
    for (i in 0L..2L) ma.plusDays(i).let { d ->
        nevnap.put(d.toString(), JSONArray(Adat.nevnap.getString(d.monthValue - 1).split('|')[d.dayOfMonth - 1].split(',')))
    }
    val uj = Adat.filmek.sortedBy { it.getInt("felkerult") }
    val hirek = Adat.kezdo.getJSONArray("hirek").lista() + uj.take(3).map {
        JSONObject().put("kat", "video").put("szoveg", "Új a videoklubban: ${it.getString("cim")} (${it.get("ev")})")
    }
    return JSONObject()
        .put("idojaras", idojaras(q["lat"]?.toDoubleOrNull() ?: alap.getDouble(2), q["lon"]?.toDoubleOrNull() ?: alap.getDouble(3), ma))
        .put("hely", q["nev"] ?: alap.getString(0)).put("hely_forras", if (q["nev"] != null) "kezi" else "ip")
        .put("nevnap", nevnap).put("hirek", JSONArray(hirek)).put("hir_kat", Adat.kezdo.get("hir_kat"))
        .put("ujfilmek", JSONArray(uj.take(8).map { it.masol("id", "cim", "borito").put("felkerult", felkerult(it)) }))
}

/** Weather made up from the place, the date and the monthly mean temperatures in data/kezdo.json. */
fun idojaras(lat: Double, lon: Double, ma: LocalDate): JSONObject {
    val i = Adat.kezdo.getJSONObject("idojaras")
    val napok = (0L..3L).map { n ->
        val d = ma.plusDays(n)
        val r = Random(d.toEpochDay() * 7919 + (lat * 100).toLong() * 31 + (lon * 100).toLong())
        val max = (i.getJSONArray("ho").getDouble(d.monthValue - 1) - (lat - 46) + 2 + r.nextInt(6)).roundToInt()
        // Rain below 2 °C turns to snow and snow above it to rain.
        val k = i.getJSONArray("kodok").tombok().filter { it.length() < 4 || it.getBoolean(3) == max < 2 }.random(r)
        JSONObject().put("datum", d.toString()).put("kod", k[0]).put("leiras", k[1]).put("max", max)
            .put("min", max - 6 - r.nextInt(5)).put("csap", k[2])
    }
    val n = napok[0]
    val ora = LocalTime.now().hour
    val r = Random(ma.toEpochDay() * 24 + ora)
    val hom = (n.getInt("min") + (n.getInt("max") - n.getInt("min")) * sin(PI * (ora - 6).coerceIn(0, 12) / 12)).roundToInt()
    val szel = 3 + r.nextInt(20)
    return JSONObject().put("napok", JSONArray(napok)).put("most", n.masol("kod", "leiras").put("nappal", ora in 6..19)
        .put("hom", hom).put("erzet", hom - szel / 8).put("szel", szel).put("para", 45 + r.nextInt(45)))
}

// ── guide ────────────────────────────────────────────────────────────

/** [start, end, title, description] of the shows ending after tol and starting before ig: the channel's list repeated from yesterday 0:00. */
fun musor(c: JSONObject, tol: Long, ig: Long): List<JSONArray> {
    val m = c.getJSONArray("musor").tombok()
    var t = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
    val ki = ArrayList<JSONArray>()
    var i = 0
    while (t < ig) {
        val p = m[i++ % m.size]
        val v = t + p.getInt(0) * 60
        if (v > tol) ki.add(JSONArray().put(t).put(v).put(p[1]).put(p[2]))
        t = v
    }
    return ki
}

// ── films ────────────────────────────────────────────────────────────

/** data "felkerult" is hours ago. */
fun felkerult(f: JSONObject): String = LocalDateTime.now().minusHours(f.getLong("felkerult")).withSecond(0).format(IDO)

fun szemelyek(f: JSONObject, k: String): JSONArray {
    val a = f.getJSONArray(k)
    return JSONArray((0 until a.length()).map { i ->
        val p = a.optJSONArray(i)
        val id = p?.getInt(0) ?: a.getInt(i)
        val s = Adat.mozi.getJSONObject("szemelyek").getJSONArray("$id")
        JSONObject().put("id", id).put("nev", s[0]).put("foto", s[1]).put("karakter", p?.getString(1))
    })
}

fun katalogus(f: JSONObject) = f.masol("id", "cim", "eredeti_cim", "kategoria", "ev", "mufajok", "ertekeles", "hossz_perc", "borito")
    .put("tipus", if (f.has("epizodok")) "sorozat" else "film")
    .put("kategoria_nev", Adat.mozi.getJSONObject("kategoriak").opt(f.getString("kategoria")))
    .put("felkerult", felkerult(f)).put("rendezok", szemelyek(f, "rendezok")).put("szineszek", szemelyek(f, "szineszek"))

/** Subtitles and quality variants (id = film id * 10 + n, the first is the base). */
fun valtozatok(j: JSONObject, id: Int, f: JSONObject): JSONObject {
    val ny = f.getJSONArray("feliratok")
    val fel = JSONArray((0 until ny.length()).map {
        JSONObject().put("n", it + 1).put("nyelv", ny[it]).put("cimke", Adat.mozi.getJSONObject("nyelvek").opt(ny.getString(it)))
    })
    val v = f.getJSONArray("valtozatok")
    return j.put("feliratok", fel).put("valtozat", id * 10 + 1).put("valtozatok", JSONArray((0 until v.length()).map {
        JSONObject().put("id", id * 10 + it + 1).put("minoseg", v[it]).put("alap", it == 0).put("feliratok", fel)
    }))
}

/** Episode id = series id * 100 + season * 10 + episode. */
fun epizodok(s: JSONObject) = s.getJSONArray("epizodok").tombok().map { e ->
    JSONObject().put("id", s.getInt("id") * 100 + e.getInt(0) * 10 + e.getInt(1)).put("evad", e[0]).put("epizod", e[1])
        .put("cim", e[2]).put("hossz_perc", e[3]).put("leiras", e[4]).put("hatter", 1)
}

/** /api/film/<id>: a film or series, or an episode (which plays like a film). */
fun film(id: Int?): JSONObject? {
    Adat.filmek.find { it.getInt("id") == id }?.let { f ->
        return valtozatok(katalogus(f), f.getInt("id"), f).put("hossz", f.getInt("hossz_perc") * 60)
            .put("leiras", f.opt("leiras")).put("hatter", f.opt("hatter")).put("cimkek", f.opt("cimkek")).put("irok", szemelyek(f, "irok"))
            .apply { if (f.has("epizodok")) put("epizodok", JSONArray(epizodok(f))) }
    }
    for (s in Adat.filmek.filter { it.has("epizodok") }) epizodok(s).find { it.getInt("id") == id }?.let { e ->
        return valtozatok(e, id!!, s).put("tipus", "epizod").put("sorozat", s.getInt("id")).put("hossz", e.getInt("hossz_perc") * 60)
    }
    return null
}
