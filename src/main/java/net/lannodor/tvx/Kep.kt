package net.lannodor.tvx

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Egyszerű, függőség nélküli képbetöltő + memória-cache (LruCache, 48 MB).
 */
object Kep {
    /**
     * The limit is in bytes because sizeOf returns each bitmap's byteCount, so about 48 MiB of
     * decoded pixels are kept.
     */
    private val memoryCache = object : LruCache<String, Bitmap>(48 * 1024 * 1024) {
        override fun sizeOf(k: String, v: Bitmap) = v.byteCount
    }
    private val szalak = Executors.newFixedThreadPool(4)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A képet a hálóról a képnézet szélességére (ha ismert, különben [szelesseg]-re)
     * lebutítva dekódolja, nem natív felbontásban.
     */
    fun betolt(iv: ImageView, url: String?, szelesseg: Int = 360, helyett: Drawable? = null) {
        // A tag `url@w` alakú: a késve érkező kép csak akkor kerül ki, ha a nézet
        // közben nem kapott másik URL-t (újrahasznosított nézet).
        val w0 = iv.layoutParams?.width ?: 0
        // A fixed layout width minus padding, never below 32 px. For wrap/match_parent (negative)
        // or zero, the szelesseg default is used.
        val w = if (w0 > 0) maxOf(32, w0 - iv.paddingLeft - iv.paddingRight) else szelesseg
        val key = url?.let { "$it@$w" }
        iv.tag = key
        iv.setImageDrawable(helyett)
        // The tag and placeholder are set before this return, so a recycled view drops its old
        // image even for a null or empty URL.
        if (url.isNullOrEmpty() || key == null) return
        memoryCache.get(key)?.let { iv.setImageBitmap(it); return }
        szalak.execute {
            val bmp = try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000; conn.readTimeout = 15_000
                conn.setRequestProperty("User-Agent", "tvx-android/${BuildConfig.VERSION_NAME}")
                val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
                // A bounds-only decode reads outWidth without allocating pixels.
                val meretek = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, meretek)
                // Kettő hatványával mintavételezünk, amíg a szélesség nem esik a cél alá;
                // a pontos méretet utána egyetlen skálázás adja.
                val ss = generateSequence(1) { it * 2 }
                    .takeWhile { it == 1 || meretek.outWidth / it >= w }
                    .last()
                // Example: outWidth 1600, w 360 gives steps 1, 2, 4 (1600/8 = 200 < 360), so ss =
                // 4 and the result is 400 px wide. 400 is not above 414 (360 × 1.15), so it is not
                // rescaled.
                val full = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = ss })
                // Csak akkor skálázunk, ha a kép 15%-nál szélesebb a célnál.
                if (full != null && full.width > w * 1.15f) {
                    // Keeps the aspect ratio. For example, 1000×750 at w 360 gives 270.
                    val h = full.height; val hh = maxOf(1, h * w / full.width)
                    Bitmap.createScaledBitmap(full, w, hh, true)
                } else full
            } catch (e: Exception) { null } ?: return@execute
            memoryCache.put(key, bmp)
            // The tag check runs on the main thread, so a view reassigned in the meantime keeps
            // its newer image.
            mainHandler.post { if (iv.tag == key) iv.setImageBitmap(bmp) }
        }
    }
}
