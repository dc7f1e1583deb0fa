package de.allaro.wachdienst

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.Dispatchers
import de.allaro.wachdienst.stub.StubServer

/** Der Ersatzserver aus stubs/ für eine Testklasse; die App wird per Einstellung auf ihn gerichtet. */
object Testserver {
    /**
     * Set only by starte(); calling stoppe() first throws because the property is still
     * uninitialized.
     */
    lateinit var server: StubServer

    fun starte(): StubServer {
        server = StubServer().start()
        // Has to happen before the activity starts, since the app takes its server address from
        // this property.
        System.setProperty("wachdienst.api", server.baseUrl)
        return server
    }

    fun stoppe() = server.stop()
}

/**
 * Startet MainActivity wie der Launcher. Effekte laufen wie in der App auf dem Hauptthread (ohne
 * [Dispatchers.Main] setzt die Testumgebung sie fort, wo eine Antwort ankommt, etwa auf OkHttps Thread).
 */
@OptIn(ExperimentalTestApi::class)
fun appRegel(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> {
    // FileProvider merkt sich seine Wurzelverzeichnisse statisch, Robolectric gibt aber jedem Test ein
    // neues Datenverzeichnis: vor jedem Test (die Regel entsteht je Test) den Cache leeren.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    return createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)
}

/** Wartet, bis [text] (Teiltext) auf dem Bildschirm steht. */
fun ComposeTestRule.warteAufText(text: String, ms: Long = 10_000) = try {
    // Matches part of a text; on timeout the semantics tree is printed before the error is
    // rethrown, so the log shows the screen instead.
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { println(onRoot().printToString()); throw e }

/** Meldet sich über das Formular des Anmeldebildschirms an. */
fun ComposeTestRule.anmelden(email: String = "max@wachdienst.example", passwort: String = "geheim") {
    warteAufText("Anmelden")
    // Depends on field order: the first editable field takes the address, the second the password.
    onAllNodes(hasSetTextAction())[0].performTextInput(email)
    onAllNodes(hasSetTextAction())[1].performTextInput(passwort)
    // Exactly one node may carry the text "Anmelden", otherwise the click fails.
    onNodeWithText("Anmelden").performClick()
}
