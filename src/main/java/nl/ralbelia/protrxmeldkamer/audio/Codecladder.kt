package nl.ralbelia.protrxmeldkamer.audio

/**
 * Codec-ladder: de codec staat vast op 3; [start] zet hem terug en [beoordeel]
 * meldt nooit een codecwissel.
 */
object Codecladder {
    @Volatile
    var huidig = 3
        private set

    /**
     * serverCodec and plafond are ignored; huidig always returns to 3.
     */
    fun start(serverCodec: Int, plafond: Int = 0) {
        huidig = 3
    }

    fun beoordeel(wachtrijBytes: Long, latencyMs: Int): Boolean {
        return false
    }
}
