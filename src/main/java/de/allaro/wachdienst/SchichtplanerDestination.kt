/*
 * Places the shift planner screen in navigation: invoke takes the API service from the app object
 * and supplies a remembered pop-back callback.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.allaro.wachdienst.ui.admin.SchichtplanerScreen

class SchichtplanerDestination(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val apiService = app.apiService
        // The explicit Unit type discards popBackStack's Boolean. SchichtplanerScreen takes this
        // callback under the name onZurueck.
        val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        SchichtplanerScreen(
            apiService = apiService,
            onZurueck = onBack,
        )
    }
}
