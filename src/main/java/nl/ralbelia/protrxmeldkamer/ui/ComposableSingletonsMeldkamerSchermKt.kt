/*
 * Holds fixed composable content for the meldkamer screen: two faint hint texts for LazyColumn
 * items and four RowScope contents for buttons or rows, each a value created once in this object.
 */
package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Vaste composable lambda's van MeldkamerScherm. */
object `ComposableSingletons$MeldkamerSchermKt` {
  /**
   * Empty-channel item at 11 sp, one size larger than the 10 sp hint below.
   */
  internal val niemandOpKanaal: @Composable LazyItemScope.() -> Unit = {

          Text(text = "Niemand op dit kanaal", color = Kleur.faint, fontSize = 11.sp)
      
  }


  internal val kiesGebruiker: @Composable LazyItemScope.() -> Unit = {

          Text(text = "Kies een gebruiker en typ een bericht", color = Kleur.faint, fontSize = 10.sp)
      
  }


  /**
   * Cancel label in Kleur.dim without bold, set apart from the bold Aanmaken label.
   */
  internal val annuleer: @Composable RowScope.() -> Unit = {

        Text("Annuleer", color = Kleur.dim)
      
  }


  internal val aanmaken: @Composable RowScope.() -> Unit = {

        Text("Aanmaken", fontWeight = FontWeight.Bold)
      
  }


  /**
   * The icon has no content description, so screen readers get only the Text, and the 8 dp Spacer
   * separates the 18 dp icon from it.
   */
  internal val powerOff: @Composable RowScope.() -> Unit = {

        Icon(Icons.Filled.PowerSettingsNew, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Power off (ingelogd blijven)", fontWeight = FontWeight.Bold)
      
  }


  /**
   * Same layout as powerOff with another icon and label, so sizes and spacing should be changed in
   * both.
   */
  internal val uitloggen: @Composable RowScope.() -> Unit = {

        Icon(Icons.Filled.LinkOff, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Uitloggen", fontWeight = FontWeight.Bold)
      
  }

}
