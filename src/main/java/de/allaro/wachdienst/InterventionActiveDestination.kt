/*
 * Shows the running intervention whose id comes from the route, passing the app's API service,
 * local store and sync engine on to the screen. Leaving for the dashboard first clears the stored
 * active intervention id and then navigates home.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.allaro.wachdienst.ui.intervention.InterventionActiveScreen

/**
 * NavHost-Ziel fuer den aktiven Einsatz.
 *
 * Verdrahtet die Callbacks von `InterventionActiveScreen` mit dem NavController.
 */
internal class InterventionActiveDestination(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val raw = backStackEntry.arguments?.getString("interventionId")
        // A missing or non-numeric argument falls back to 0. For example, "12" gives 12, while
        // null or "abc" gives 0.
        val interventionId = raw?.toIntOrNull() ?: 0
        val apiService = app.apiService
        val localStore = app.localStore
        val syncEngine = app.syncEngine
        // Keyed on app and navController, so the callback is rebuilt only when one of them
        // changes.
        val onZumDashboard = remember(app, navController) {
            {
                // This undoes what InterventionStartDestination records, so the token store no
                // longer points at a running intervention.
                app.tokenStore.activeInterventionId = null
                navController.navigate("home") { popUpTo(0) }
            }
        }
        InterventionActiveScreen(
            apiService = apiService,
            localStore = localStore,
            syncEngine = syncEngine,
            interventionId = interventionId,
            onZumDashboard = onZumDashboard,
        )
    }
}
