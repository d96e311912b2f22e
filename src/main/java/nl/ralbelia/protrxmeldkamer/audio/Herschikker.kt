package nl.ralbelia.protrxmeldkamer.audio

import nl.ralbelia.protrxmeldkamer.net.Protocol

/**
 * Herordent audiokops op volgnummer (per kanaal) en levert ze in volgorde op.
 * Buffert tot een klein venster zodat kleine verschillen in aankomstvolgorde worden hersteld.
 * Volgnummers wentelen over op 0xFFFF.
 */
class Herschikker(private val venster: Int = 8) {

    private class Kanaalstand {
        var volgende = -1
        val buf = HashMap<Int, Pair<Protocol.AudioKop, ByteArray>>()
        var laatsteMs = 0L
    }

    private val kanalen = HashMap<Int, Kanaalstand>()

    /**
     * All state is per kanaalId and guarded by this object's lock.
     */
    @Synchronized
    fun aanbieden(kop: Protocol.AudioKop, data: ByteArray): List<Pair<Protocol.AudioKop, ByteArray>> {
        val nu = System.currentTimeMillis()
        val st = kanalen.getOrPut(kop.kanaalId) { Kanaalstand() }
        // Reset na lange stilte (nieuwe zend) zodat we niet eindeloos op oude volgnrs wachten.
        if (st.volgende < 0 || nu - st.laatsteMs > 400) {
            st.buf.clear()
            st.volgende = kop.volgnr
        }
        st.laatsteMs = nu

        // Modulo-16-bit difference, so wraparound counts as ahead: volgende 0xFFFE and volgnr 1
        // give 3.
        val verschil = (kop.volgnr - st.volgende) and 0xFFFF
        // Verschil groter dan halve ruimte = verouderd pakket, negeren.
        if (verschil > 0x8000) return emptyList()
        // Te ver vooruit: buffer leeg, begin opnieuw.
        if (verschil >= venster * 4) {
            st.buf.clear()
            st.volgende = kop.volgnr
        }
        // A duplicate volgnr replaces the buffered packet.
        st.buf[kop.volgnr] = kop to data
        val uit = ArrayList<Pair<Protocol.AudioKop, ByteArray>>()
        while (true) {
            val ev = st.buf.remove(st.volgende)
            if (ev != null) {
                uit.add(ev)
                st.volgende = (st.volgende + 1) and 0xFFFF
                continue
            }
            // Once venster packets are waiting, missing numbers are skipped one by one until a
            // buffered one is released.
            if (st.buf.size >= venster) st.volgende = (st.volgende + 1) and 0xFFFF else break
        }
        return uit
    }
}
