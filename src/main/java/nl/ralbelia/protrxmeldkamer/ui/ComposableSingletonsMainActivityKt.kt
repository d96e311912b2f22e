/*
 * Builds the app's root content: scherm fills the screen with a Surface in Kleur.bg and passes
 * loginOfMeldkamer as its content, which reads Console.ingelogd to pick between the meldkamer and
 * the login screen.
 */
package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier

import nl.ralbelia.protrxmeldkamer.dienst.Console

/** Vaste composable lambda's van MainActivity. */
object `ComposableSingletons$MainActivityKt` {
  /** Meldkamer na inloggen, anders het loginscherm. */
  internal val loginOfMeldkamer: @Composable () -> Unit = {

        if (Console.ingelogd) {
            MeldkamerScherm()
        } else {
            LoginScherm()
        }
      
  }


  /**
   * Kleur.bg is given both as background modifier and as Surface color, so the whole area keeps
   * that colour.
   */
  internal val scherm: @Composable () -> Unit = {

        Surface(modifier = Modifier
          .fillMaxSize()
          .background(Kleur.bg)
        , color = Kleur.bg, content = loginOfMeldkamer)
      
  }

}
