/*
 * Starts an intervention. When the screen reports a new id, the id is stored in the token store
 * and the app moves to that intervention's active route. Back only pops this entry.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.allaro.wachdienst.ui.intervention.InterventionStartScreen

/**
 * NavHost-Ziel fuer den Einsatz-Start.
 *
 * Verdrahtet die Callbacks von `InterventionStartScreen` mit dem NavController.
 */
internal class InterventionStartDestination(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val apiService = app.apiService
        val localStore = app.localStore
        val onStartIntervention = remember(app, navController) {
            { interventionId: Int ->
                app.tokenStore.activeInterventionId = interventionId
                navController.navigate("intervention/active/$interventionId") {
                    // Pops everything above "home" but keeps home, so back from the active screen
                    // returns there rather than to this start screen. For example, home→start
                    // becomes home→intervention/active/5.
                    popUpTo("home")
                }
            }
        }
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        InterventionStartScreen(
            apiService = apiService,
            localStore = localStore,
            onStarted = onStartIntervention,
            onBack = onBack,
        )
    }
}
