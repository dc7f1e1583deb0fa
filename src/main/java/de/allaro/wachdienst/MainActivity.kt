/*
 * Hosts the app's single Compose navigation graph and feeds NFC tag reads into NfcTagBus. Both
 * onCreate and onNewIntent pass the incoming intent to nfcWeitergeben, which posts the tag ID as
 * uppercase hex and, while nobody is logged in, also posts the first NDEF text record. The token
 * store decides the start screen, and later changes to its abgemeldet flow force the graph back to
 * login. The two NavHostController extensions are shared exits for screens: one for leaving a
 * patrol, one for logging out and then showing login.
 */
package de.allaro.wachdienst

import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import de.allaro.wachdienst.data.NfcTagBus
import de.allaro.wachdienst.data.sync.Abmeldung
import de.allaro.wachdienst.ui.theme.WachdienstTheme
import kotlinx.coroutines.flow.drop
import de.allaro.wachdienst.ui.login.LoginScreen
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application is cast to WachdienstApp once, and its stores and services are handed to
        // every destination below.
        val app = application as WachdienstApp
        // The launching intent is handled before the UI is built, so a tag that started the app is
        // already on the bus when the first screen collects it.
        nfcWeitergeben(intent)
        setContent {
            WachdienstTheme {
                val navController = rememberNavController()
                val start = if (app.tokenStore.isLoggedIn()) "home" else "login"
                // Weist der Server das Token ab, zählt abgemeldet hoch: zurück zur Anmeldung.
                LaunchedEffect(Unit) {
                    // drop(1) skips the first value the flow emits, so only later changes
                    // navigate. popUpTo(0) clears the whole back stack, so Back cannot return to a
                    // screen that needs the rejected token.
                    app.tokenStore.abgemeldet.drop(1).collect { navController.navigate("login") { popUpTo(0) } }
                }
                WachdienstNavHost(navController, start, app)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An NFC read that arrives while the activity already exists comes through here rather
        // than onCreate, so both paths share one handler.
        nfcWeitergeben(intent)
    }

    /**
     * Reicht die Kennung (hex) und den NDEF-Text eines gelesenen Tags an [NfcTagBus] weiter; den
     * Text nur ohne Anmeldung, denn allein die Anmeldung liest ihn.
     */
    private fun nfcWeitergeben(intent: Intent?) {
        // A null intent, or any action outside android.nfc.action., ends the method before any
        // extra is read.
        if (intent?.action?.startsWith("android.nfc.action.") != true) return
        // Only the payload of the first record of the first message is read. The low six bits of
        // the status byte give the language code length, so the text starts after it: with status
        // 0x02 and "en", text begins at index 3 and runs for size minus 3 bytes.
        if (!(application as WachdienstApp).tokenStore.isLoggedIn()) intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
            ?.firstOrNull()?.records?.firstOrNull()?.payload?.let { p ->
                // Text-Record: Statusbyte, Sprachcode, dann der Text in UTF-8.
                NfcTagBus.postNdefText(String(p, 1 + (p[0].toInt() and 0x3F), p.size - 1 - (p[0].toInt() and 0x3F)))
            }
        // EXTRA_ID is preferred, and the Tag object's id is the fallback when that extra is
        // missing.
        val id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)
            ?: intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)?.id
        // Each byte becomes two uppercase hex digits, so bytes 0x04 and 0xA1 give "04A1", posted
        // as a one-element list.
        id?.let { bytes -> NfcTagBus.post(listOf(bytes.joinToString("") { "%02X".format(it) })) }
    }
}

/**
 * Verlässt einen Rundgang über den darunterliegenden Bildschirm. Ist der
 * Backstack leer, geht es zur aktiven Schicht im Revier oder, wenn keine
 * aktiv ist, zum Dashboard.
 */
fun NavHostController.verlasseRundgang(app: WachdienstApp) {
    // popBackStack returns true when a screen was removed, and then that screen is simply shown.
    if (popBackStack()) return
    // For assignment 7 named "Nord Ost" the route becomes revier/aktiv/7?name=Nord%20Ost. A
    // missing name becomes an empty string, and a missing assignment falls back to home.
    val zurueck = app.tokenStore.activeShiftAssignmentId?.let { id ->
        val name = app.tokenStore.activeShiftName.orEmpty()
        "revier/aktiv/$id?name=${Uri.encode(name)}"
    } ?: "home"
    navigate(zurueck) { popUpTo(0) }
}

/**
 * Meldet über [de.allaro.wachdienst.data.sync.Abmeldung] ab und führt
 * danach mit geleertem Backstack zum Anmeldescreen.
 */
fun NavHostController.abmeldenNachPunkt(
    app: WachdienstApp,
    scope: CoroutineScope,
) {
    scope.launch {
        // Navigation waits until durchfuehren returns. If it throws, the coroutine stops and login
        // is never opened.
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
    // This scope lives as long as the NavHost, not a single destination, so a logout started from
    // the object detail screen keeps running after that screen leaves the back stack.
    val scope = rememberCoroutineScope()
    NavHost(
        navController = navController,
        startDestination = startDestination,
    ) {
        composable("login") {
            LoginScreen(
                apiService = app.apiService,
                tokenStore = app.tokenStore,
                onLoggedIn = {
                    // Ein noch offener Rundgang oder Einsatz wird direkt wieder geöffnet,
                    // alles andere landet im Dashboard
                    navController.navigate(
                        app.tokenStore.activePatrolId?.let { "revier/objekt/$it" }
                            ?: app.tokenStore.activeInterventionId?.let { "intervention/active/$it" } ?: "home"
                    ) {
                        // Login itself is removed from the stack, so Back from the next screen
                        // does not reopen it.
                        popUpTo("login") { inclusive = true }
                    }
                },
                localStore = app.localStore,
                syncEngine = app.syncEngine,
            )
        }
        composable("admin") {
            AdminDestination(navController)(this, it)
        }
        composable("admin/punkt-anlegen") {
            with(KontrollpunktAnlegenRouteContent(app, navController)) { Content(it) }
        }
        composable("admin/punkt-ersetzen") {
            KontrollpunktErsetzenRoute(app, navController)(this, it)
        }
        composable("admin/rundgang-verwalten") {
            RundgangVerwaltenRoute(app, navController)(this, it)
        }
        composable("admin/schichtplanung") {
            SchichtplanungRoute(app, navController)(this, it)
        }
        composable("radio") {
            RadioRoute(app, navController)(this, it)
        }
        composable("nachrichten") {
            PosteingangRoute(app, navController)(this, it)
        }
        composable("nachrichten/teams") {
            TeamListeRoute(app, navController)(this, it)
        }
        // teamId is parsed as an Int, and name falls back to "Team" when the route omits it.
        composable(
            "nachrichten/{teamId}?name={name}",
            arguments = listOf(
                navArgument("teamId") { type = NavType.IntType },
                navArgument("name") { defaultValue = "Team" },
            ),
        ) {
            with(TeamChatDestination(app, navController)) { invoke(it) }
        }
        composable("home") {
            with(HomeDestination(app, navController)) { invoke(it) }
        }
        composable("schichtplaner") {
            with(SchichtplanerDestination(app, navController)) { invoke(it) }
        }
        composable("termine") {
            with(TermineDestination(app, navController)) { invoke(it) }
        }
        composable("dienstplan") {
            with(DienstplanDestination(app, navController)) { invoke(it) }
        }
        composable("intervention/neu") {
            InterventionStartDestination(app, navController)(this, it)
        }
        composable("intervention/active/{interventionId}") {
            InterventionActiveDestination(app, navController)(this, it)
        }
        // Every query argument here has a string default, so each one is optional and typed as a
        // string. isReturn arrives as "false" or "true" text, not as a Boolean.
        composable(
            "kfz/uebernahme?return={isReturn}&shift={shift}&vehicle={vehicle}&name={name}",
            arguments = listOf(
                navArgument("isReturn") { defaultValue = "false" },
                navArgument("shift") { defaultValue = "0" },
                navArgument("vehicle") { defaultValue = "0" },
                navArgument("name") { defaultValue = "" },
            ),
        ) {
            VehicleHandoverDestination(app, navController)(this, it)
        }
        composable("revier/schichten") {
            with(SchichtenRouteContent(app, navController)) { Content(it) }
        }
        composable("revier/aktiv/{shiftAssignmentId}?name={name}") {
            with(AktiveSchichtRouteContent(app, navController)) { Content(it) }
        }
        composable("revier/objekt/{patrolId}") {
            // The NavHost-wide scope is passed in as abmeldeBereich, unlike every other
            // destination.
            with(ObjektDetailRouteContent(app, navController, abmeldeBereich = scope)) { Content(it) }
        }
    }
}
