/*
 * Shows PosteingangScreen as a navigation destination, wiring in the app's API service, the
 * team-chat flag from the stored app access, and two navigation callbacks.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.allaro.wachdienst.ui.nachrichten.PosteingangScreen

/** Posteingang */
internal class PosteingangRoute(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
@Composable
operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    PosteingangScreen(
        apiService = app.apiService,
        teamChatFrei = app.tokenStore.appAccess.teamChat,
        onOeffneTeams = { navController.navigate("nachrichten/teams") },
        onZurueck = { navController.popBackStack() },
    )
}
}
