// Stand-in for the device's Android keystore: a JCA provider named "AndroidKeyStore" whose keys
// live in memory; the JDK's AES/GCM does the crypto. Installed by the host (Gastheer).
package nl.ralbelia.protrxmeldkamer.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class Sleutelkluis : Provider(NAAM, "1.0", "stand-in keystore") {
    init {
        put("KeyStore.$NAAM", Opslag::class.java.name)
        put("KeyGenerator.AES", Maker::class.java.name)
    }

    class Opslag : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = sleutels[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            sleutels[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { sleutels.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(sleutels.keys)
        override fun engineContainsAlias(alias: String) = sleutels.containsKey(alias)
        override fun engineSize() = sleutels.size
        override fun engineIsKeyEntry(alias: String) = sleutels.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Maker : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: error("KeyGenParameterSpec nodig")
            // Only the key size and alias are used: purposes, block modes and authentication rules
            // go unenforced. getEncoded also exposes the key bytes, unlike Android keystore keys.
            val bytes = ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { sleutels[s.keystoreAlias] = it }
        }
    }

    companion object {
        const val NAAM = "AndroidKeyStore"
        /**
         * Keys stay in this process-wide map and are lost when the JVM ends, whereas the Android
         * keystore keeps them across restarts.
         */
        private val sleutels = ConcurrentHashMap<String, SecretKey>()
    }
}
