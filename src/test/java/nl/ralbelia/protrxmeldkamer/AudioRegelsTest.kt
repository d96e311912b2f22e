package nl.ralbelia.protrxmeldkamer

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import nl.ralbelia.protrxmeldkamer.audio.Codecs
import nl.ralbelia.protrxmeldkamer.audio.Herschikker
import nl.ralbelia.protrxmeldkamer.audio.Hersampler
import nl.ralbelia.protrxmeldkamer.net.Protocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** De regels van het audioframe, de herschikker, de hersampler en de codec-keuzes. */
class AudioRegelsTest {
    private fun kop(nr: Int, kanaal: Int = 1) = Protocol.AudioKop(3, kanaal, nr, 8)
    private fun Herschikker.uit(vararg nrs: Int, kanaal: Int = 1) =
        nrs.flatMap { nr -> aanbieden(kop(nr, kanaal), ByteArray(0)).map { it.first.volgnr } }

    @Test fun audioframeKopEnZestienBitsOmslag() {
        val pak = Protocol.audioPak(255, -7, 65537, byteArrayOf(9, 8, 7, 6), len = 3)
        assertEquals(11, pak.size)
        assertEquals(Protocol.AudioKop(255, -7, 1, 8), Protocol.audioKop(pak))
        assertArrayEquals(byteArrayOf(9, 8, 7), pak.copyOfRange(8, 11))
        assertEquals(0xFFFF, Protocol.audioKop(Protocol.audioPak(3, 1, -1, ByteArray(0)))!!.volgnr)
        assertNull(Protocol.audioKop(pak.copyOf(7)))
        assertNull(Protocol.audioKop(pak.copyOf().also { it[0] = 2 }))
    }

    @Test fun herschikkerZetOpVolgordeOokOverDeOmslag() {
        val h = Herschikker()
        assertEquals(listOf(0xFFFE), h.uit(0xFFFE))
        assertEquals(listOf(0xFFFF, 0, 1), h.uit(0, 1, 0xFFFF))
        assertEquals(listOf(5), h.uit(5, kanaal = 2))
    }

    @Test fun herschikkerNegeertOudSlaatOverEnBegintOpnieuw() {
        val h = Herschikker(venster = 4)
        assertEquals(listOf(10), h.uit(10))
        assertEquals(emptyList<Int>(), h.uit(9))
        // 11 ontbreekt: na vier wachtende pakketten wordt het overgeslagen.
        assertEquals(listOf(12, 13, 14, 15), h.uit(12, 13, 14, 15))
        // Te ver vooruit (venster * 4): opnieuw beginnen bij dat pakket.
        assertEquals(listOf(40), h.uit(40))
        Thread.sleep(450)
        // Na lange stilte een nieuwe zend: beginnen bij wat binnenkomt, ook als dat "ouder" is.
        assertEquals(listOf(3), h.uit(3))
    }

    @Test fun hersamplerRatesEnFaseTussenAanroepen() {
        val gelijk = Hersampler(8000, 8000)
        assertArrayEquals(shortArrayOf(1, 2), gelijk.verwerk(shortArrayOf(1, 2, 3), 2))
        val hoog = Hersampler(8000, 48000)
        val oplopend = (1..200).flatMap { blok ->
            val n = if (blok == 1) 320 else 160
            hoog.verwerk(ShortArray(n) { (blok * 100).toShort() }, n).asList()
        }
        assertEquals(201 * 960.0, oplopend.size.toDouble(), 2.0)
        assertTrue("een trapsgewijs stijgende invoer daalt nergens, ook niet op de blokgrenzen", oplopend.zipWithNext().all { (a, b) -> b >= a })
        val toon = { f: Double -> ShortArray(960) { (10000 * sin(2 * PI * f * it / 48000)).toInt().toShort() } }
        val laag = Hersampler(48000, 8000)
        assertEquals(160, laag.verwerk(toon(300.0), 960).size)
        val piek = { s: ShortArray -> s.drop(40).maxOf { abs(it.toInt()) } }
        assertTrue(piek(laag.verwerk(toon(300.0), 960)) > 8000)
        assertTrue("boven 3600 Hz wordt gefilterd", piek(Hersampler(48000, 8000).also { it.verwerk(toon(7000.0), 960) }.verwerk(toon(7000.0), 960)) < 5000)
    }

    @Test fun codecKeuzes() {
        assertEquals("audio/3gpp", Codecs.mime(Protocol.Codec.AMR_NB_5900))
        assertEquals("audio/amr-wb", Codecs.mime(Protocol.Codec.AMR_WB_6600))
        assertEquals(listOf(320, 320, 320, 160, 160), (0..4).map(Codecs::frame))
        assertEquals(listOf(12_650, 8_850, 6_600, 5_900, 128_000), (0..4).map(Codecs::bitrate))
    }
}
