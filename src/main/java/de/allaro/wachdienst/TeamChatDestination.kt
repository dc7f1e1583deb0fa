/*
 * Opens the chat for one team: invoke reads the team id and display name from the back-stack
 * entry's arguments. It passes them, the API service and a pop-back callback to TeamChatScreen.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.allaro.wachdienst.ui.nachrichten.TeamChatScreen

class TeamChatDestination(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(eintrag: NavBackStackEntry) {
        val apiService = app.apiService
        // Bundle.getInt yields 0 for a missing key, so the elvis only applies when arguments is
        // null.
        val teamId = eintrag.arguments?.getInt("teamId") ?: 0
        // getString can return null, so a missing name or bundle both give "Team".
        val name = eintrag.arguments?.getString("name") ?: "Team"
        val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        TeamChatScreen(
            apiService = apiService,
            teamId = teamId,
            teamName = name,
            onZurueck = onBack,
        )
    }
}
