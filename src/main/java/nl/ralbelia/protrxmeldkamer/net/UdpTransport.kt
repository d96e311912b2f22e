package nl.ralbelia.protrxmeldkamer.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * UDP-audiokanaal naar de shard. Het eerste datagram na [start] is de sleutel alleen (zo weet de
 * shard van wie de datagrammen zijn); elk verzonden frame gaat als 16 sleutelbytes + frame.
 * Elk ontvangen datagram is een audioframe voor [ontvang]; [fout] meldt een mislukt kanaal.
 */
class UdpTransport(
    private val host: String,
    private val poort: Int,
    sleutel: String,
    private val ontvang: (ByteArray) -> Unit,
    private val fout: () -> Unit,
) {
    private val sleutelBytes = sleutel.toByteArray(Charsets.US_ASCII)
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var gestopt = false

    /** Klaar om te zenden: de socket is open en de sleutel is verstuurd. */
    @Volatile var beschikbaar = false
        private set

    fun start() {
        Thread({
            runCatching {
                val s = DatagramSocket()
                socket = s
                s.connect(InetAddress.getByName(host), poort)
                s.send(DatagramPacket(sleutelBytes, sleutelBytes.size))
                beschikbaar = !gestopt
                val buf = ByteArray(4096)
                while (!gestopt) {
                    val p = DatagramPacket(buf, buf.size)
                    s.receive(p)
                    ontvang(buf.copyOf(p.length))
                }
            }.onFailure { if (!gestopt) fout() }
            beschikbaar = false
            socket?.close()
        }, "mk-udp").start()
    }

    /** Zendt één frame; false als het niet weg kon (dan gaat het over de WebSocket). */
    fun zend(pak: ByteArray): Boolean {
        val s = socket ?: return false
        if (!beschikbaar) return false
        return runCatching { s.send(DatagramPacket(sleutelBytes + pak, sleutelBytes.size + pak.size)) }.isSuccess
    }

    fun stop() {
        gestopt = true
        beschikbaar = false
        socket?.close()
    }
}
