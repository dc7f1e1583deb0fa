/*
 * Shows RundgangVerwaltenScreen as a navigation destination that uses the app-wide API service.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.allaro.wachdienst.ui.admin.RundgangVerwaltenScreen

/** Rundgänge verwalten. */
internal class RundgangVerwaltenRoute(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The screen gets no route arguments; onZurueck pops the stack, so control returns to the
        // previous destination.
        RundgangVerwaltenScreen(
            apiService = app.apiService,
            onZurueck = { navController.popBackStack() },
        )
    }
}
