/*
 * Logs in by posting the credentials as JSON to basis plus loginPad over one shared OkHttpClient
 * with 12 s connect and read timeouts. The reply is mapped to Login. Any failure becomes a failed
 * Result carrying the exception's message, including network errors, a bad HTTP status, a reply
 * that is not JSON, a "fout" field or a missing token. basis and loginPad can be changed at
 * runtime and take effect on the next login.
 */
package nl.ralbelia.protrxmeldkamer.net

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * De HTTPS-laag: inloggen. Geeft onder meer het token en de poortwachter-URL terug.
 */
object Api {

    // Standaardserver; overschrijfbaar.
    @Volatile var basis: String = "https://api.meldkamer.example/"
    @Volatile var loginPad: String = "api/v1/meldkamer-login.php"

    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).build()

    data class Login(val token: String, val poortwachter: String, val gebruikerId: Int, val naam: String, val bedrijf: String)

    /** Synchroon (aanroepen vanaf een achtergrondthread). Faalt met een duidelijke boodschap. */
    fun login(gebruikersnaam: String, wachtwoord: String): Result<Login> = runCatching {
        val body = JSONObject().put("gebruikersnaam", gebruikersnaam).put("wachtwoord", wachtwoord)
            .toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(basis.trimEnd('/') + "/" + loginPad).post(body).build()
        http.newCall(req).execute().use { r ->
            val txt = r.body?.string().orEmpty()
            // 401 is checked before isSuccessful so that wrong credentials get their own message
            // instead of the generic server error.
            if (r.code == 401) error("Onjuiste inloggegevens")
            if (!r.isSuccessful) error("Serverfout ${r.code}")
            val json = JSONObject(txt)
            if (json.has("fout")) error(json.getString("fout"))
            // Only token is required, because getString throws when it is missing; gebruikerId
            // becomes 0 when absent, and naam falls back to the entered username.
            Login(
                token = json.getString("token"),
                // Valt terug op het veld "ws" als "poortwachter" ontbreekt.
                poortwachter = json.optString("poortwachter", json.optString("ws")),
                gebruikerId = json.optInt("gebruiker_id"),
                naam = json.optString("naam", gebruikersnaam),
                bedrijf = json.optString("bedrijf", ""),
            )
        }
    }
}
