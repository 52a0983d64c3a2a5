/*
 * Sends the app's requests to the portal over HttpURLConnection and wraps each answer in Valasz,
 * which callers check by status code and parsed body. init must run first. It loads or creates the
 * random device secret that hiv sends as a bearer token. It also installs a crash handler that
 * stores a report, which hibaJelzes later uploads. Any exception thrown inside hiv comes back as
 * code 0 with an empty body instead of propagating.
 */
package net.lannodor.tvx

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

import org.json.JSONArray
import org.json.JSONObject

/** A portál HTTP API-ja. */
object Api {
    const val PORTAL = "https://portal.example"
    const val KAPU = "https://kapu.example"

    /** Az utolsó sikeres, azonosított portálhívás ideje (elapsedRealtime). */
    @Volatile
    var utolsoHivas = 0L

    /**
     * Set only by init; hiv, kodKer and titokFejlec read it, so they depend on init having run.
     */
    private lateinit var titok: String
    /**
     * Keeps repeated init calls from wrapping the crash handler again and again.
     */
    private var hibafigyelo = false

    /** Egyszeri beállítás: mérés, nyelv, összeomlás-figyelő és az eszköz-titok. */
    fun init(ctx: Context) {
        Meres.init(ctx)
        Nyelv.init(ctx)
        val sp = ctx.getSharedPreferences("tvx", Context.MODE_PRIVATE)
        // Összeomláskor a hibát eltesszük, hogy a következő indításkor elküldhető legyen.
        if (!hibafigyelo) {
            hibafigyelo = true
            // The previous handler is still called afterwards, so the normal crash handling goes
            // on after the report is saved.
            val elozo = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                try {
                    // The stack trace is cut to 2800 characters so the stored and uploaded report
                    // stays bounded.
                    val s = "${BuildConfig.VERSION_NAME} ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}): " +
                            Log.getStackTraceString(e).take(2800)
                    // commit writes synchronously, because the process may end right after this
                    // handler returns.
                    sp.edit().putString("hiba", s).commit()
                } catch (_: Throwable) {}
                elozo?.uncaughtException(t, e)
            }
        }
        // On first run, 32 random bytes become a 43-character URL-safe Base64 string and are
        // stored; later runs reuse the stored value.
        titok = sp.getString("titok", null) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
            .also { sp.edit().putString("titok", it).apply() }
    }

    fun titokFejlec(): String = titok
    /** Az eszköz neve (gyártó és modell). */
    val modell: String get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * json and tomb re-parse szoveg on every access and yield null when the body is not that JSON
     * shape.
     */
    class Valasz(val kod: Int, val szoveg: String) {
        val json: JSONObject? get() = try { JSONObject(szoveg) } catch (_: Exception) { null }
        val tomb: JSONArray? get() = try { JSONArray(szoveg) } catch (_: Exception) { null }
        val ok get() = kod in 200..299
        /** Olvasható hibaszöveg: a szerveré, vagy a kódtól függő alapszöveg. */
        val hiba: String
            get() {
                // A non-empty server "hiba" field wins; an empty or missing one falls through to
                // the generic text.
                json?.optString("hiba")?.ifEmpty { null }?.let { return it }
                // Code 0, which hiv returns on any exception, reads as no connection; 503 gives
                // the translated format text with 503 filled in.
                return if (kod <= 0) t("Nincs internetkapcsolat.") else String.format(t("Hiba (%d)"), kod)
            }
    }

    fun hiv(ut: String, torzs: JSONObject? = null, auth: Boolean = true, ido: Int = 15000): Valasz {
        try {
            // Paths starting with "http" are used as full URLs; anything else is appended to
            // PORTAL.
            val c = (URL(if (ut.startsWith("http")) ut else PORTAL + ut).openConnection() as HttpURLConnection).apply {
                connectTimeout = ido
                readTimeout = ido
                setRequestProperty("User-Agent", "tvx-android/${BuildConfig.VERSION_NAME}")
                if (auth) {
                    setRequestProperty("Authorization", "Bearer $titok")
                    // The state header is sent only with portal-relative paths, never to absolute
                    // URLs.
                    if (!ut.startsWith("http")) setRequestProperty("X-TVX-Allapot", Meres.fejlec())
                }
                if (torzs != null) {
                    // A body makes the request a POST; without one it stays the default GET.
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(torzs.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val k = c.responseCode
            // For 400 and above the body comes from errorStream; a null stream gives an empty
            // string.
            val s = (if (k >= 400) c.errorStream else c.inputStream)?.bufferedReader()?.use { r -> r.readText() } ?: ""
            if (auth && !ut.startsWith("http") && k in 200..299) utolsoHivas = SystemClock.elapsedRealtime()
            return Valasz(k, s)
        } catch (e: Exception) { return Valasz(0, "") }
    }

    fun kodKer() = hiv("/api/eszkoz/kod", JSONObject().put("titok", titok).put("modell", modell).put("verzio", BuildConfig.VERSION_NAME), auth = false)
    fun en() = hiv("/api/eszkoz/en")
    fun csatornak() = hiv("/api/csatornak")
    fun nez(mit: String) = hiv("/api/eszkoz/nez", JSONObject().put("mit", mit))
    /**
     * The empty JSON object forces a POST, and the short timeout limits how long shutdown can
     * block.
     */
    fun leall() = hiv("/api/eszkoz/leall", JSONObject(), ido = 4000)

    /** Az eltett összeomlási hibát elküldi; siker esetén törli. */
    fun hibaJelzes(ctx: Context) {
        val sp = ctx.getSharedPreferences("tvx", Context.MODE_PRIVATE)
        val s = sp.getString("hiba", null) ?: return
        // The report is removed only on a 2xx answer, so a failed upload is retried on the next
        // call.
        if (hiv("/api/eszkoz/hiba", JSONObject().put("szoveg", s), ido = 8000).ok) sp.edit().remove("hiba").apply()
    }

    /** Egy üzenettel kapcsolatos esemény jelzése a szervernek. */
    fun uzenetJel(id: Int, esemeny: String) = hiv("/api/eszkoz/uzenet/$id", JSONObject().put("esemeny", esemeny), ido = 8000)
}
