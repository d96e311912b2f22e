// The start command (README): runs the server stand-in, launches MainActivity under Robolectric (the
// host) and saves a screenshot of the login screen under target/. Given -Dgebruiker and -Dwachtwoord
// (an account from meldkamer-data.json) it types them and the server's address into the login
// screen, presses Inloggen and saves a screenshot of the console. The host's part only: it asserts nothing.
package nl.ralbelia.protrxmeldkamer.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import nl.ralbelia.protrxmeldkamer.dienst.Console
import nl.ralbelia.protrxmeldkamer.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val regel = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        MeldkamerServer().use { server ->
            schermafdruk("target/start-login.png")
            val gebruiker = System.getProperty("gebruiker") ?: return
            val veld = { label: String -> regel.onNode(hasSetTextAction() and hasText(label)) }
            veld("Gebruikersnaam").performTextInput(gebruiker)
            veld("Wachtwoord").performTextInput(System.getProperty("wachtwoord").orEmpty())
            veld("Server").performTextReplacement(server.basis)
            regel.onNode(hasText("Inloggen")).performClick()
            regel.wachtOp { Console.toestand.verbonden && Console.toestand.kanalen.isNotEmpty() }
            schermafdruk("target/start-console.png")
            println("Start: ${Console.toestand.status}, ${Console.toestand.kanalen.size} kanalen, ${Console.udpDiagnose}")
        }
    }

    private fun schermafdruk(pad: String) {
        regel.waitForIdle()
        val v = (regel.onRoot().fetchSemanticsNode().root as ViewRootForTest).view.rootView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        File(pad).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start: $pad")
    }
}

/** Laat de hoofd-thread en Compose lopen tot [klaar] waar is, hoogstens [ms] lang. */
fun ComposeTestRule.wachtOp(ms: Long = 15_000, klaar: () -> Boolean) {
    val eind = System.currentTimeMillis() + ms
    while (true) {
        waitForIdle()
        if (klaar()) return
        check(System.currentTimeMillis() < eind) { "wachten duurde langer dan $ms ms" }
        Thread.sleep(20)
    }
}
