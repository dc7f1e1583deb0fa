package de.allaro.wachdienst.ui.intervention

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Ein Material-Symbol nach seinem Namen ([name] wie in Material Symbols). */
@Composable
internal fun Mat3Icon(name: String, modifier: Modifier = Modifier, tint: Color) {
    // Nur "chevron_left" wird gebraucht; andere Namen zeigen ebenfalls den Pfeil.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Zurück", modifier = modifier, tint = tint)
}
