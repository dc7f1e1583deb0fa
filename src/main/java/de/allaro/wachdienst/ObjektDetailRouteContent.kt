/*
 * Shows the object detail route for one patrol. The patrolId argument is parsed to an Int, and a
 * missing or non-numeric value becomes 0. That id goes to ObjektDetailScreen along with the app's
 * stores and sync engine. Leaving and finishing both call verlasseRundgang, while the sign-off
 * callback calls abmeldenNachPunkt with the injected coroutine scope.
 */
package de.allaro.wachdienst

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.allaro.wachdienst.ui.revier.ObjektDetailScreen
import kotlinx.coroutines.CoroutineScope

internal class ObjektDetailRouteContent(
    private val app: WachdienstApp,
    private val navController: NavHostController,
    private val abmeldeBereich: CoroutineScope,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val patrolId = backStackEntry.arguments?.getString("patrolId")?.toIntOrNull() ?: 0
        ObjektDetailScreen(
            api = app.apiService,
            localStore = app.localStore,
            syncEngine = app.syncEngine,
            tokenStore = app.tokenStore,
            patrolId = patrolId,
            onVerlassen = { navController.verlasseRundgang(app) },
            onBeendet = { navController.verlasseRundgang(app) },
            onAbgemeldetHeim = { navController.abmeldenNachPunkt(app, abmeldeBereich) },
        )
    }
}
