/*
 * Shows KontrollpunktErsetzenScreen as a navigation destination, passing it the shared API service
 * from WachdienstApp and a back action that pops the navigation stack.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.allaro.wachdienst.ui.admin.KontrollpunktErsetzenScreen

/** Kontrollpunkt ersetzen. */
internal class KontrollpunktErsetzenRoute(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Going back removes this entry, so the user returns to the destination beneath it.
        KontrollpunktErsetzenScreen(
            apiService = app.apiService,
            onZurueck = { navController.popBackStack() },
        )
    }
}
