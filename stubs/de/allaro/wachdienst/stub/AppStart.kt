// Startbefehl der App auf diesem Rechner (siehe README): startet den Ersatzserver (StubServer),
// richtet die App über die Einstellung `wachdienst.api` auf ihn, startet WachdienstApp und
// MainActivity unter Robolectric, wie das Manifest sie erklärt, und druckt die Texte des ersten
// Bildschirms. Läuft nur, wenn er ausdrücklich gewählt wird (-Dtest=AppStart).
package de.allaro.wachdienst.stub

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.allaro.wachdienst.MainActivity
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @Test
    fun start() {
        val alleTexte = SemanticsMatcher("Text") { it.config.getOrNull(SemanticsProperties.Text) != null }
        rule.waitUntil(10_000) { rule.onAllNodes(alleTexte, true).fetchSemanticsNodes().isNotEmpty() }
        println("Erster Bildschirm (Server ${server.baseUrl}):")
        rule.onAllNodes(alleTexte, true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("  " + it.text) }
    }

    companion object {
        private val server = StubServer().start().also { System.setProperty("wachdienst.api", it.baseUrl) }
    }
}
