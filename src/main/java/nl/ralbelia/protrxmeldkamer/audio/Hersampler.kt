package nl.ralbelia.protrxmeldkamer.audio

import kotlin.math.cos
import kotlin.math.sin

/**
 * Streaming hersampler die de fase bewaart tussen willekeurig grote aanroepen.
 *
 * - Gelijke samplerate: onveranderd doorgeven.
 * - Lagere doelrate (downsample): eerst een 2e-orde Butterworth-laagdoorlaat
 *   anti-aliasfilter (Direct Form II Transposed, cutoff 0.45·naar), daarna lineaire interpolatie.
 * - Hogere doelrate: lineaire interpolatie zonder filter.
 */
class Hersampler(private val van: Int, private val naar: Int) {

    /**
     * 48000 → 8000 gives stap 6.0. Upsampling gives stap < 1.
     */
    private val stap = van.toDouble() / naar            // bronsamples per uitvoersample
    private var positie = 0.0                           // fractionele zoekpositie voor de volgende aanroep
    private var vorige: Short = 0                       // laatste invoersample van vorige aanroep (interpolatie)
    private val filteren = naar < van

    // Butterworth 2e-orde laagdoorlaat, Direct Form II Transposed (alleen bij downsample)
    private var z1 = 0.0
    private var z2 = 0.0
    private var b0 = 0.0
    private var b1 = 0.0
    private var b2 = 0.0
    private var a1 = 0.0
    private var a2 = 0.0

    init {
        if (filteren) {
            // The cutoff stays below the target Nyquist of 0.5·naar: 8000 Hz gives 3600 Hz.
            val fc = 0.45 * naar // cutoff in Hz
            val omega = 2.0 * Math.PI * fc / van
            val cosO = cos(omega)
            val sinO = sin(omega)
            val q = 0.707 // Butterworth demping
            val alpha = sinO / (2.0 * q)
            val a0 = 1.0 + alpha
            b0 = ((1.0 - cosO) / 2.0) / a0
            b1 = (1.0 - cosO) / a0
            b2 = ((1.0 - cosO) / 2.0) / a0
            a1 = (-2.0 * cosO) / a0
            a2 = (1.0 - alpha) / a0
        }
    }

    /**
     * Hersampelt de eerste [n] samples van [inp] naar de doelrate [naar].
     * Retourneert een buffer die exact de uitgevoerde samples bevat.
     */
    fun verwerk(inp: ShortArray, n: Int): ShortArray {
        // Equal rates need no filter and no state; a copy of the first n samples is returned.
        if (van == naar) return inp.copyOf(n)

        // Pas eerst de laagdoorlaat toe
        val gefilterd: IntArray? = if (filteren) IntArray(n) { i ->
            val x = inp[i].toDouble()
            // z1 and z2 carry over between calls, so consecutive buffers are filtered as one
            // continuous stream.
            val y = b0 * x + z1
            z1 = b1 * x - a1 * y + z2
            z2 = b2 * x - a2 * y
            y.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        } else null

        // Aantal uitgangssamples dat past in [0, n), met één reserve: anders kan een afrondingsfout
        // de lus vóór n laten stoppen, en begint de volgende aanroep op een negatieve positie.
        val capacity = (((n - positie) / stap) + 2.0).toInt().coerceAtLeast(0)
        val uit = ShortArray(capacity)
        var k = 0
        var p = positie
        while (p < n && k < capacity) {
            val idx = p.toInt()
            val frac = p - idx
            // Interpoleer tussen vorige (index -1) en current (index idx)
            val v0 = if (idx == 0) vorige.toInt() else sample(gefilterd, inp, idx - 1)
            val v1 = sample(gefilterd, inp, idx)
            val interp = v0 + (v1 - v0) * frac
            uit[k] = interp.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
            k++
            p += stap
        }
        // The overshoot past n becomes the start of the next call: p ending at 960 with n=960
        // restarts at 0.
        positie = p - n
        // With n=0, vorige keeps its previous value.
        if (n > 0) vorige = sample(gefilterd, inp, n - 1).toShort()
        return if (k == uit.size) uit else uit.copyOf(k)
    }

    private fun sample(gefilterd: IntArray?, inp: ShortArray, i: Int): Int =
        gefilterd?.get(i) ?: inp[i].toInt()
}
