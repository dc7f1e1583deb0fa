/*
 * Reads the handover mode, shift and vehicle from the route arguments and passes them, with the
 * app's shared services, to the handover screen. Non-positive or non-numeric ids become null, so
 * the screen treats them as absent. When the screen finishes, the app opens the active patrol for
 * the shift and trims the back stack to the shift list. If no valid shift came in, it just pops
 * back.
 */
package de.allaro.wachdienst

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.allaro.wachdienst.ui.vehicle.VehicleHandoverScreen

/**
 * NavHost-Ziel fuer die Fahrzeugübergabe-Strecke.
 *
 * Verdrahtet die Callbacks von `VehicleHandoverScreen` mit dem NavController.
 *
 * Schicht-/Fahrzeugargumente werden ueber `takeIf { it > 0 }` gegen
 * unzulaessige Werte abgesichert.
 */
internal class VehicleHandoverDestination(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val apiService = app.apiService
        val tokenStore = app.tokenStore
        val localStore = app.localStore
        val syncEngine = app.syncEngine
        // Only the exact string "true" selects return mode. A null value or "TRUE" gives false.
        val isReturn = backStackEntry.arguments?.getString("isReturn") == "true"
        // For example, "7" gives 7, while "0", "-3" or "x" each give null.
        val shiftId = backStackEntry.arguments?.getString("shift")?.toIntOrNull()?.takeIf { it > 0 }
        val vehicleId = backStackEntry.arguments?.getString("vehicle")?.toIntOrNull()?.takeIf { it > 0 }
        val onShiftSelected = remember(backStackEntry, navController) {
            {
                // Re-reads the shift argument from the remembered entry when called instead of
                // using shiftId. The same rule applies, so "0" leads to popBackStack.
                val id = backStackEntry.arguments?.getString("shift")?.toIntOrNull()?.takeIf { it > 0 }
                if (id != null) {
                    // A missing name becomes an empty query value, giving a route like
                    // "revier/aktiv/7?name=". Encoded, so a name with "&" keeps the route whole.
                    val name = backStackEntry.arguments?.getString("name") ?: ""
                    navController.navigate("revier/aktiv/$id?name=${Uri.encode(name)}") {
                        // inclusive = false keeps "revier/schichten" on the stack, so back from
                        // the active patrol lands on the shift list.
                        popUpTo("revier/schichten") { inclusive = false }
                    }
                } else navController.popBackStack()
                // Makes both branches yield Unit, since popBackStack returns a Boolean.
                Unit
            }
        }
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        VehicleHandoverScreen(
            apiService = apiService,
            tokenStore = tokenStore,
            localStore = localStore,
            syncEngine = syncEngine,
            isReturn = isReturn,
            shiftAssignmentId = shiftId,
            presetVehicleId = vehicleId,
            onDone = onShiftSelected,
            onBack = onBack,
        )
    }
}
