/*
 * Shows SchichtplanungScreen as a navigation destination that uses the shared API service from
 * WachdienstApp.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.allaro.wachdienst.ui.admin.SchichtplanungScreen

/** Schichtplanung */
internal class SchichtplanungRoute(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
@Composable
operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // onZurueck only pops the back stack, so the calling screen resumes.
    SchichtplanungScreen(apiService = app.apiService, onZurueck = { navController.popBackStack() })
}
}
