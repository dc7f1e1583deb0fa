/*
 * Renders the active-shift route by reading the shift id and name from the back-stack arguments
 * and passing them, with the app's API, token store, local store and sync engine, to
 * AktiveSchichtScreen. Each screen callback becomes a navigation call. An object tap opens that
 * object's route, ending the shift clears the whole back stack and goes home, and a vehicle
 * handover reuses the shift id and name in its query.
 */
package de.allaro.wachdienst

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.allaro.wachdienst.data.model.ShiftObjektDto
import de.allaro.wachdienst.ui.revier.AktiveSchichtScreen

internal class AktiveSchichtRouteContent(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // A missing or non-numeric argument, such as "abc", turns into shift id 0 instead of
        // throwing.
        val shiftId = backStackEntry.arguments?.getString("shiftAssignmentId")?.toIntOrNull() ?: 0
        // Navigation has already decoded the name; a missing name shows as "Revierdienst".
        val shiftName = backStackEntry.arguments?.getString("name") ?: "Revierdienst"
        // The name is URI-encoded again for the handover route, so a space or & in it stays inside
        // the name parameter.
        AktiveSchichtScreen(
            api = app.apiService,
            shiftId = shiftId,
            shiftName = shiftName,
            tokenStore = app.tokenStore,
            localStore = app.localStore,
            syncEngine = app.syncEngine,
            onObjektTap = { objekt: ShiftObjektDto ->
                navController.navigate("revier/objekt/${objekt.id}")
            },
            onSchichtBeendet = {
                navController.navigate("home") { popUpTo(0) }
            },
            onBack = { navController.popBackStack() },
            onKfzUebernahme = {
                navController.navigate(
                    "kfz/uebernahme?return=false&shift=$shiftId&vehicle=0" +
                        "&name=" + Uri.encode(shiftName)
                )
            },
            onKfzUebernommen = { navController.navigate("home") },
        )
    }
}
