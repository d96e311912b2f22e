/*
 * Stores an account id and password as a single encrypted file in the app's files directory, under
 * an AES-256-GCM master key. Saving deletes any old file, then writes "id\npassword". Reading
 * splits the text back into the pair. All failures are swallowed: bewaar still returns Unit, and
 * lees returns null.
 */
package nl.ralbelia.protrxmeldkamer

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File

/** Account-id en wachtwoord versleuteld opslaan met EncryptedFile (sleutel in de Android Keystore). */
object Account {
    private const val NAAM = "account.dat"
    private fun bestand(ctx: Context) = File(ctx.filesDir, NAAM)
    private fun kluis(ctx: Context): EncryptedFile {
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedFile.Builder(
            ctx, bestand(ctx), key, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()
    }

    fun bewaar(ctx: Context, id: String, wachtwoord: String) = runCatching {
        // EncryptedFile will not write over an existing file, so the old one has to be removed
        // first.
        if (bestand(ctx).exists()) bestand(ctx).delete()
        kluis(ctx).openFileOutput().use { it.write("$id\n$wachtwoord".toByteArray()) }
        Unit
    }.getOrDefault(Unit)

    fun lees(ctx: Context): Pair<String, String>? = runCatching {
        if (!bestand(ctx).exists()) return@runCatching null
        val tekst = kluis(ctx).openFileInput().use { it.readBytes().toString(Charsets.UTF_8) }
        val delen = tekst.split("\n")
        // Only the first newline separates the two values, so "abc\np\nq" reads back as ("abc",
        // "p\nq"). Text with no newline gives null.
        if (delen.size >= 2) Pair(delen[0], delen.subList(1, delen.size).joinToString("\n")) else null
    }.getOrNull()

    /**
     * This only checks that the file exists, not that it can still be decrypted.
     */
    fun bestaat(ctx: Context) = bestand(ctx).exists()
    fun wis(ctx: Context) { runCatching { bestand(ctx).delete() } }
}
