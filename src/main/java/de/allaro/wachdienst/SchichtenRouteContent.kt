/*
 * Shows the shift list and turns its callbacks into routes: a started shift opens the active-shift
 * route with its id and name, and a required vehicle handover opens the handover route with the
 * shift id, vehicle id and name.
 */
package de.allaro.wachdienst

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.allaro.wachdienst.ui.revier.SchichtenScreen

internal class SchichtenRouteContent(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Names are URI-encoded before they go into a route string, so spaces, slashes or & stay
        // inside one argument; the handover route always gets return=false.
        SchichtenScreen(
            apiService = app.apiService,
            tokenStore = app.tokenStore,
            localStore = app.localStore,
            syncEngine = app.syncEngine,
            onShiftStarted = { id, name ->
                navController.navigate("revier/aktiv/$id?name=${Uri.encode(name)}")
            },
            onVehicleHandoverRequired = { shiftId, vehicleId, name ->
                navController.navigate(
                    "kfz/uebernahme?return=false&shift=$shiftId&vehicle=$vehicleId" +
                        "&name=${Uri.encode(name)}"
                )
            },
            onBack = { navController.popBackStack() },
        )
    }
}
