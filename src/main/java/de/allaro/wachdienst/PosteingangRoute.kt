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
/**
 * Team chat visibility is read from the stored app access when this composes.
 */
@Composable
operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Opening teams pushes the team list route, so back from there returns to the inbox.
    PosteingangScreen(
        api = app.apiService,
        showTeams = app.tokenStore.appAccess.teamChat,
        onOpenTeams = { navController.navigate("nachrichten/teams") },
        onBack = { navController.popBackStack() },
    )
}
}
