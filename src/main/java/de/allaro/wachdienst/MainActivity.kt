package de.allaro.wachdienst

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import de.allaro.wachdienst.data.sync.Abmeldung
import de.allaro.wachdienst.ui.login.LoginScreen
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * Verlässt einen Rundgang über den darunterliegenden Bildschirm. Ist der
 * Backstack leer, geht es zur aktiven Schicht im Revier oder, wenn keine
 * aktiv ist, zum Dashboard.
 */
private fun NavHostController.verlasseRundgang(app: WachdienstApp) {
    // popBackStack() returns false when nothing is left beneath the round, so this fallback runs
    // only when the round was the root, for example after login reopened an open round with the
    // login entry removed.
    if (popBackStack()) return
    // The shift name is URI-encoded because it becomes a query argument; a name containing "&" or
    // "?" would otherwise split the route.
    val zurueck = app.tokenStore.getActiveShiftAssignmentId()?.let { id ->
        val name = app.tokenStore.getActiveShiftName().orEmpty()
        "revier/aktiv/$id?name=${Uri.encode(name)}"
    } ?: "home"
    // popUpTo(0) clears the whole back stack, so Back from the shift or dashboard cannot return to
    // the round that was just left.
    navigate(zurueck) { popUpTo(0) }
}

/**
 * Meldet über [de.allaro.wachdienst.data.sync.Abmeldung] ab und führt
 * danach mit geleertem Backstack zum Anmeldescreen.
 */
private fun NavHostController.abmeldenNachPunkt(
    app: WachdienstApp,
    scope: CoroutineScope,
) {
    // Navigation to login happens only after durchfuehren finishes, so the login screen never
    // appears while the logout is still running.
    scope.launch {
        Abmeldung.durchfuehren(app.apiService, app.syncEngine, app.localStore, app.tokenStore)
        navigate("login") { popUpTo(0) }
    }
}

@Composable
private fun WachdienstNavHost(
    navController: NavHostController,
    startDestination: String,
    app: WachdienstApp,
) {
    // This scope belongs to the NavHost, not to a single destination, so a logout started from the
    // object screen is not cancelled when that screen leaves the composition.
    val scope = rememberCoroutineScope()
    NavHost(
        navController = navController,
        startDestination = startDestination,
    ) {
        composable("login") {
            LoginScreen(
                api = app.apiService,
                tokenStore = app.tokenStore,
                onLoggedIn = {
                    // Ein noch offener Rundgang wird direkt wieder geöffnet,
                    // alles andere landet im Dashboard
                    navController.navigate(
                        app.tokenStore.getActivePatrolId()?.let { "revier/objekt/$it" } ?: "home"
                    ) {
                        // Removing login from the back stack means Back from the dashboard or an
                        // open round does not lead back to the login screen.
                        popUpTo("login") { inclusive = true }
                    }
                },
                localStore = app.localStore,
                syncEngine = app.syncEngine,
            )
        }
        composable("admin") {
            AdminScreen(navController = navController)
        }
        composable("admin/punkt-anlegen") {
            PunktAnlegenScreen(app = app, navController = navController)
        }
        composable("admin/punkt-ersetzen") {
            PunktErsetzenScreen(app = app, navController = navController)
        }
        composable("admin/rundgang-verwalten") {
            RundgangVerwaltenScreen(app = app, navController = navController)
        }
        composable("admin/schichtplanung") {
            SchichtplanungScreen(app = app, navController = navController)
        }
        composable("radio") {
            RadioScreen(app = app, navController = navController)
        }
        composable("nachrichten") {
            NachrichtenScreen(app = app, navController = navController)
        }
        composable("nachrichten/teams") {
            NachrichtenTeamsScreen(app = app, navController = navController)
        }
        // teamId is parsed as an Int, so a non-numeric segment does not match this route; name
        // falls back to "Team" when it is omitted.
        composable(
            "nachrichten/{teamId}?name={name}",
            arguments = listOf(
                navArgument("teamId") { type = NavType.IntType },
                navArgument("name") { defaultValue = "Team" },
            ),
        ) {
            NachrichtenChatScreen(app = app, navController = navController)
        }
        composable("home") {
            HomeScreen(app = app, navController = navController)
        }
        composable("schichtplaner") {
            SchichtplanerScreen(app = app, navController = navController)
        }
        composable("termine") {
            TermineScreen(app = app, navController = navController)
        }
        composable("dienstplan") {
            DienstplanScreen(app = app, navController = navController)
        }
        composable("intervention/neu") {
            InterventionNeuScreen(app = app, navController = navController)
        }
        composable("intervention/active/{interventionId}") {
            InterventionAktivScreen(app = app, navController = navController)
        }
        // All four query arguments have defaults, so plain "kfz/uebernahme" matches too; isReturn,
        // shift and vehicle are kept as strings here.
        composable(
            "kfz/uebernahme?return={isReturn}&shift={shift}&vehicle={vehicle}&name={name}",
            arguments = listOf(
                navArgument("isReturn") { defaultValue = "false" },
                navArgument("shift") { defaultValue = "0" },
                navArgument("vehicle") { defaultValue = "0" },
                navArgument("name") { defaultValue = "" },
            ),
        ) {
            KfzUebernahmeScreen(app = app, navController = navController)
        }
        composable("revier/schichten") {
            RevierSchichtenScreen(app = app, navController = navController)
        }
        composable("revier/aktiv/{shiftAssignmentId}?name={name}") {
            RevierAktivScreen(app = app, navController = navController)
        }
        // Gets the NavHost scope as abmeldeBereich, so a logout started from this screen is not
        // tied to the screen's own lifetime.
        composable("revier/objekt/{patrolId}") {
            RevierObjektScreen(
                app = app,
                navController = navController,
                abmeldeBereich = scope,
            )
        }
    }
}
