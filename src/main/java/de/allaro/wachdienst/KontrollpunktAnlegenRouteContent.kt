/*
 * Shows the checkpoint-creation screen with the app's API service and pops the back stack when the
 * screen reports back; the back-stack entry is never read.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.allaro.wachdienst.ui.admin.KontrollpunktAnlegenScreen

internal class KontrollpunktAnlegenRouteContent(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        KontrollpunktAnlegenScreen(
            api = app.apiService,
            onBack = { navController.popBackStack() },
        )
    }
}
