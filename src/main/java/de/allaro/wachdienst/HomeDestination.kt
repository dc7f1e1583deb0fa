/*
 * Places the home screen in navigation and makes it the hub that leads to the other destinations.
 * The invoke operator reads four shared services from the app object and builds one navigation
 * callback per target route. It then passes the services and callbacks straight to HomeScreen,
 * which decides when each callback fires.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.allaro.wachdienst.ui.home.HomeScreen

class HomeDestination(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val apiService = app.apiService
        val tokenStore = app.tokenStore
        val localStore = app.localStore
        val syncEngine = app.syncEngine
        // Each callback is remembered per navController, so recompositions pass HomeScreen the
        // same lambda instances. Calling one pushes its fixed route string.
        val onNeueIntervention = remember(navController) { { navController.navigate("intervention/neu") } }
        val onSchichten = remember(navController) { { navController.navigate("revier/schichten") } }
        val onDienstplan = remember(navController) { { navController.navigate("dienstplan") } }
        val onSchichtplaner = remember(navController) { { navController.navigate("schichtplaner") } }
        val onNachrichten = remember(navController) { { navController.navigate("nachrichten") } }
        val onTermine = remember(navController) { { navController.navigate("termine") } }
        val onRadio = remember(navController) { { navController.navigate("radio") } }
        val onAdmin = remember(navController) { { navController.navigate("admin") } }
        val onLogout = remember(navController) {
            {
                // Logout goes to login with a popUpTo option rather than a plain push.
                navController.navigate("login") {
                    // Asks to pop back-stack entries up to destination id 0 before login is added.
                    popUpTo(0)
                }
            }
        }
        // All four services and all nine callbacks are forwarded unchanged.
        HomeScreen(
            apiService = apiService,
            tokenStore = tokenStore,
            localStore = localStore,
            syncEngine = syncEngine,
            onOpenIntervention = onNeueIntervention,
            onOpenRevier = onSchichten,
            onOpenDienstplan = onDienstplan,
            onOpenSchichtplaner = onSchichtplaner,
            onOpenNachrichten = onNachrichten,
            onOpenTermine = onTermine,
            onOpenRadio = onRadio,
            onOpenAdmin = onAdmin,
            onLoggedOut = onLogout,
        )
    }
}
