/*
 * Shows TeamListeScreen and turns a team selection into navigation to that team's message route,
 * optionally removing the list from the back stack.
 */
package de.allaro.wachdienst

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.allaro.wachdienst.ui.nachrichten.TeamListeScreen

/** Team-Liste */
internal class TeamListeRoute(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
@Composable
operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    TeamListeScreen(
        api = app.apiService,
        onOpenTeam = { id, name, ohneBack ->
            navController.navigate("nachrichten/$id?name=${Uri.encode(name)}") {
                // Skipped team list is removed from the back stack
                if (ohneBack) popUpTo("nachrichten/teams") { inclusive = true }
            }
        },
        onBack = { navController.popBackStack() },
    )
}
}
