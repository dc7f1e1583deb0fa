/*
 * Draws the eye icon for the password field's trailing slot in the muted tint. It only reads the
 * visibility flag and never toggles it.
 */
package de.allaro.wachdienst.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.allaro.wachdienst.ui.theme.textMuted

/**
 * Visibility-Icon im Trailing-Slot des Passwort-Feldes.
 */
@Composable
fun PasswortSichtbarIcon(passwortSichtbar: MutableState<Boolean>) {
    Icon(
        imageVector = if (passwortSichtbar.value) {
            Icons.Filled.VisibilityOff
        } else {
            Icons.Filled.Visibility
        },
        contentDescription = if (passwortSichtbar.value) {
            "Passwort verbergen"
        } else {
            "Passwort anzeigen"
        },
        tint = textMuted,
    )
}
