// Stand-in for the TV box's sound card, used by the launcher (Indito): see the class comment below.
package net.lannodor.tvx

import android.media.AudioTrack
import android.os.SystemClock

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The box's sound card: an AudioTrack plays what it was given at the speed of the clock, as a real one does,
 * instead of at once, so a live channel is not played faster than it arrives.
 */
@Implements(AudioTrack::class)
class Hangkartya : ShadowAudioTrack() {
    @RealObject private lateinit var sav: AudioTrack
    private var indult = -1L

    @Implementation
    override fun play() { super.play(); if (indult < 0) indult = SystemClock.uptimeMillis() }

    @Implementation
    override fun getPlaybackHeadPosition(): Int =
        if (indult < 0) 0 else minOf(super.getPlaybackHeadPosition().toLong(), (SystemClock.uptimeMillis() - indult) * sav.sampleRate / 1000).toInt()
}
