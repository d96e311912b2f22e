package nl.ralbelia.protrxmeldkamer.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import nl.ralbelia.protrxmeldkamer.dienst.Console

/** De start: het loginscherm of de meldkamer; logt met een bewaard account opnieuw in. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Console.begin(this)
        Console.zetSchermAan(window, Console.instellingen.schermAan)
        val nodig = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (nodig.isNotEmpty()) requestPermissions(nodig.toTypedArray(), 1)
        setContent(content = `ComposableSingletons$MainActivityKt`.scherm)
    }
}
