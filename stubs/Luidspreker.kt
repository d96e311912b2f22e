// Stand-in for the device's speaker: an AudioTrack shadow (robolectric.properties) that keeps what
// was played (silence left out), and takes as long to write as the samples last, like a blocking stream.
package nl.ralbelia.protrxmeldkamer.stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class Luidspreker : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(data: ShortArray, vanaf: Int, aantal: Int, formaat: Int, blokkeer: Boolean): Int {
        val blok = data.copyOfRange(vanaf, vanaf + aantal)
        if (blok.any { it.toInt() != 0 }) synchronized(blokken) { blokken.add(blok) }
        Thread.sleep(aantal * 1000L / track.sampleRate)
        return aantal
    }

    companion object {
        private val blokken = ArrayList<ShortArray>()

        /** Alles wat (niet stil) gespeeld is, achter elkaar. */
        fun gespeeld(): ShortArray = synchronized(blokken) { blokken.flatMap { it.asList() }.toShortArray() }

        fun wis() = synchronized(blokken) { blokken.clear() }
    }
}
