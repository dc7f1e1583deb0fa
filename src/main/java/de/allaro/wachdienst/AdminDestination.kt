/*
 * Maps the admin screen's callbacks onto navigation. Each of the four menu actions pushes a fixed
 * "admin/..." route onto the back stack, and going back pops the current entry. Only the
 * NavController given at construction drives this; the scope and back stack entry passed in go
 * unused.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.allaro.wachdienst.ui.admin.AdminScreen

/**
 * NavHost-Ziel fuer den Admin-Bereich.
 *
 * Verdrahtet die Callbacks von `AdminScreen` mit dem NavController.
 */
internal class AdminDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Each lambda is remembered with navController as its key, so recompositions hand
        // AdminScreen the same instances until the controller changes.
        val onPunktAnlegen = remember(navController) { { navController.navigate("admin/punkt-anlegen") } }
        val onPunktErsetzen = remember(navController) { { navController.navigate("admin/punkt-ersetzen") } }
        val onRundgangVerwalten = remember(navController) { { navController.navigate("admin/rundgang-verwalten") } }
        val onSchichtplanung = remember(navController) { { navController.navigate("admin/schichtplanung") } }
        // popBackStack returns a Boolean, so the trailing Unit gives this lambda the same () ->
        // Unit shape as the others.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        AdminScreen(
            onKontrollpunktAnlegen = onPunktAnlegen,
            onKontrollpunktErsetzen = onPunktErsetzen,
            onRundgangVerwalten = onRundgangVerwalten,
            onSchichtplanung = onSchichtplanung,
            onZurueck = onBack,
        )
    }
}
