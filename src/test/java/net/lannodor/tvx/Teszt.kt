package net.lannodor.tvx

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import java.nio.ByteBuffer
import java.time.Duration

import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

// Közös tesztsegédek: a fő szál hajtása, aktiválás a stubnál, a készülék dekóderei.

/** A fő szálat hajtja (10 ms lépésekben, a hamis órával együtt), amíg a feltétel nem teljesül. */
fun varj(ms: Long = 20_000, feltetel: () -> Boolean) {
    val veg = System.currentTimeMillis() + ms
    while (!feltetel()) {
        if (System.currentTimeMillis() > veg) throw AssertionError("$ms ms alatt sem teljesült")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** A nézet és minden leszármazottja, sorrendben. */
fun View.mind(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).mind() } } ?: emptyList())

/** Az eszköz aktiválása úgy, ahogy a valóságban: kódkérés, majd a szolgáltató parancsa. Az eszköz titkát adja. */
fun aktival(ctx: Context): String {
    Stub.indit(); Api.init(ctx)
    Stub.parancs("aktival", JSONObject().put("kod", Api.kodKer().json!!.getString("kod")))
    return Api.titokFejlec()
}

/** A készülék dekóderei (a gazda része): a videó átmásolva, hanganként egy keretnyi csend. */
fun dekoderek() {
    ShadowMediaCodecList.reset(); ShadowMediaCodec.clearCodecs()
    fun codec(nev: String, mime: String, video: Boolean) {
        val cap = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setIsEncoder(false)
        if (video) cap.setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel51 }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(nev).setIsEncoder(false)
            .setCapabilities(cap.build()).build())
        ShadowMediaCodec.addDecoder(nev, ShadowMediaCodec.CodecConfig(200_000, 200_000) { be: ByteBuffer, ki: ByteBuffer ->
            if (video) ki.put(be) else repeat(minOf(4096, ki.remaining())) { ki.put(0) }
        })
    }
    codec("teszt.aac", MediaFormat.MIMETYPE_AUDIO_AAC, false)
    codec("teszt.mp3", MediaFormat.MIMETYPE_AUDIO_MPEG, false)
    codec("teszt.avc", MediaFormat.MIMETYPE_VIDEO_AVC, true)
}
