/*
 * Shows RadioScreen as a navigation destination, backed by the app's shared API service; its back
 * action pops this entry off the navigation stack.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.allaro.wachdienst.ui.radio.RadioScreen

/** Radio */
internal class RadioRoute(
    private val app: WachdienstApp,
    private val navController: NavHostController,
) {
@Composable
operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    RadioScreen(api = app.apiService, onBack = { navController.popBackStack() })
}
}
