package nl.ralbelia.protrxmeldkamer.audio

import nl.ralbelia.protrxmeldkamer.net.Protocol

/**
 * Codec-ladder: de codec staat vast op 3; [start] zet hem terug en [beoordeel]
 * meldt nooit een codecwissel.
 */
object Codecladder {
    @Volatile
    var huidig = Protocol.Codec.AMR_NB_5900
        private set

    /**
     * serverCodec and plafond are ignored; huidig always returns to 3.
     */
    fun start(serverCodec: Int, plafond: Int = 0) {
        huidig = Protocol.Codec.AMR_NB_5900
    }

    fun beoordeel(wachtrijBytes: Long, latencyMs: Int): Boolean {
        return false
    }
}
