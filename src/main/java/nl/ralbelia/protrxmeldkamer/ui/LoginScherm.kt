/*
 * Shows the login screen and sends its username, password and server address to the API. The
 * button starts a background thread that first sets Api.basis to the trimmed server text and then
 * calls Api.login. The outcome is posted back to the main looper. There, success passes the
 * session and credentials to Console.inloggen, and failure fills the error text. All screen state
 * lives in remembered Compose state, so it survives recomposition but starts fresh each time the
 * screen enters composition.
 */
package nl.ralbelia.protrxmeldkamer.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.ralbelia.protrxmeldkamer.dienst.Console
import nl.ralbelia.protrxmeldkamer.net.Api

@Composable
fun LoginScherm() {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Starts from the current Api.basis, but edits only reach Api.basis when the button is
    // pressed.
    var server by remember { mutableStateOf(Api.basis) }
    // True while a login is running; it disables the button and makes a second click return early.
    var bezig by remember { mutableStateOf(false) }
    // Holds the error message; null hides the error row.
    var fout by remember { mutableStateOf<String?>(null) }

    // Remembered so every recomposition posts to the same main-thread Handler, which keeps the
    // state writes after login on the main thread.
    val hoofd = remember { Handler(Looper.getMainLooper()) }
    val context = LocalContext.current

    Box(Modifier.fillMaxSize().background(Kleur.bg), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp).fillMaxWidth().padding(24.dp)
                .background(Kleur.panel, RoundedCornerShape(16.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "PRO",
                    modifier = Modifier.background(Kleur.ink, RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    color = Kleur.bg, fontSize = 14.sp, fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.width(8.dp))
                Text("TRX MELDKAMER", color = Kleur.ink, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text("Mobiele meldkamer", color = Kleur.dim, fontSize = 13.sp)
            Spacer(Modifier.height(20.dp))

            Veld("Gebruikersnaam", username, KeyboardType.Text) { username = it; fout = null }
            Spacer(Modifier.height(12.dp))
            Veld("Wachtwoord", password, KeyboardType.Password, wachtwoord = true) { password = it; fout = null }
            Spacer(Modifier.height(12.dp))
            Veld("Server", server, KeyboardType.Uri) { server = it }

            fout?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = Kleur.tx, fontSize = 12.sp)
            }

            Spacer(Modifier.height(18.dp))
            // The bezig check in onClick backs up enabled = !bezig, so a click that arrives before
            // recomposition cannot start a second thread.
            Button(
                onClick = {
                    if (bezig) return@Button
                    bezig = true; fout = null
                    // Log in off the main thread, then hand the result back to it
                    Thread {
                        // This write persists, so later Api calls also use this server, even if
                        // the login fails.
                        Api.basis = server.trim()
                        // Only the username is trimmed, so leading or trailing spaces in the
                        // password are sent as typed.
                        val res = Api.login(username.trim(), password)
                        hoofd.post {
                            // Reset before branching, so the button comes back on both success and
                            // failure.
                            bezig = false
                            // On failure with a null message, the fixed text "Inloggen mislukt" is
                            // shown instead.
                            res.onSuccess { sessie ->
                                Console.inloggen(
                                    context, sessie,
                                    username.trim(), password,
                                )
                            }.onFailure { fout = it.message ?: "Inloggen mislukt" }
                        }
                    }.start()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !bezig,
                colors = ButtonDefaults.buttonColors(containerColor = Kleur.blue),
            ) { Text(if (bezig) "Bezig…" else "Inloggen", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Draws one single-line themed text field and passes every change to op unchanged, so the caller
 * owns the value. wachtwoord only masks what is shown with dots, and type only sets which soft
 * keyboard appears.
 */
@Composable
private fun Veld(label: String, waarde: String, type: KeyboardType, wachtwoord: Boolean = false, op: (String) -> Unit) {
    OutlinedTextField(
        value = waarde,
        onValueChange = op,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (wachtwoord) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Kleur.ink, unfocusedTextColor = Kleur.ink,
            cursorColor = Kleur.blue,
            focusedBorderColor = Kleur.blue, unfocusedBorderColor = Kleur.line,
            focusedLabelColor = Kleur.dim, unfocusedLabelColor = Kleur.faint,
        ),
    )
}
