/*
 * Drives the shift screens of the app through Compose UI tests under Robolectric, against the
 * server that the companion object starts once for the whole class. Each test reaches the shift
 * list through zurSchichtliste. It then checks three things: what the screen shows, what the
 * server state recorded, and what the app kept in tokenStore and in its localStore queue. The
 * offline test stops the shared server partway through and restarts it in finally.
 */
package de.allaro.wachdienst

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Schichtliste, Schichtstart mit PSA-Kontrolle, aktive Schicht und Schichtende gegen den Ersatzserver. */
@RunWith(RobolectricTestRunner::class)
class RevierTest {
    /**
     * appRegel builds a fresh rule for each test; the rule launches MainActivity and is used for
     * every wait, lookup and click below.
     */
    @get:Rule
    val rule = appRegel()

    /**
     * These are getters, not stored values: each access reads the current context, and the current
     * Testserver.server, which starte replaces with a new instance.
     */
    private val app get() = ApplicationProvider.getApplicationContext<WachdienstApp>()
    private val state get() = Testserver.server.state

    /**
     * Logs in (the default user is max) and waits for the greeting, then opens REVIER and waits
     * for the shift-selection heading, so the test continues only once the list screen is showing.
     */
    private fun zurSchichtliste(email: String = "max@wachdienst.example", passwort: String = "geheim") {
        rule.anmelden(email, passwort)
        rule.warteAufText("Hallo, ")
        rule.onNodeWithText("REVIER").performClick()
        rule.warteAufText("SCHICHTWAHL")
    }

    /**
     * Passes when no node contains text, even as a substring; if one is still there after 10 s,
     * waitUntil throws and the test fails.
     */
    private fun weg(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * The list is first loaded online, then the server is stopped and the screen reopened. The
     * stored list must appear with a no-connection hint, and starting a shift must fail without
     * leaving an active assignment id in tokenStore.
     */
    @Test
    fun schichtlisteOhneVerbindungAusAblageUndStartFehler() {
        zurSchichtliste()
        rule.warteAufText("Revier Nacht")
        rule.onNodeWithText("Revier Mobil").assertExists()
        // Only the logged-in user's shifts are listed; Revier Tag is the one anna starts in
        // psaSchonBestaetigtUndSchichtBeenden.
        rule.onNodeWithText("Revier Tag").assertDoesNotExist() // Annas Schicht
        // Waiting for the "Stand " line means the online load has finished before the server goes
        // down.
        rule.warteAufText("Stand ")
        Testserver.stoppe()
        try {
            // Neu geöffnet ohne Server: die abgelegte Liste mit Verbindungshinweis.
            rule.onNodeWithText("Hauptmenü").performClick()
            rule.warteAufText("Hallo, ")
            rule.onNodeWithText("REVIER").performClick()
            rule.warteAufText("keine Verbindung")
            rule.onNodeWithText("Revier Nacht").performClick()
            // All three PSA items are ticked because Starten stays disabled until they are, as the
            // next test asserts.
            listOf("Dienstausweis dabei", "Dienstkleidung angelegt", "Ausrüstung vollständig")
                .forEach { rule.onNodeWithText(it).performClick() }
            rule.onNodeWithText("Starten").performClick()
            rule.warteAufText("Schicht nicht gestartet")
            assertNull(app.tokenStore.activeShiftAssignmentId)
        } finally {
            // Placed in finally so the later tests in the class still have a server even if an
            // assertion above fails; starte creates a new StubServer.
            Testserver.starte()
        }
    }

    @Test
    fun schichtStartMitPsaZeigtObjekteUndOeffnetRundgang() {
        zurSchichtliste()
        rule.warteAufText("Revier Nacht")
        rule.onNodeWithText("Revier Nacht").performClick()
        rule.warteAufText("PSA-Kontrolle")
        // With no PSA item ticked, the start button must be disabled.
        rule.onNodeWithText("Starten").assertIsNotEnabled()
        listOf("Dienstausweis dabei", "Dienstkleidung angelegt", "Ausrüstung vollständig")
            .forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Starten").assertIsEnabled().performClick()

        // Aktive Schicht: Objekte mit Trennzeile, Stand und Zeitfenster.
        rule.warteAufText("Lagerhalle Nord")
        // The uppercase heading is the separator line between object groups.
        rule.onNodeWithText("GEWERBEPARK NORD").assertExists()
        rule.onNodeWithText("Erledigt").assertExists()
        rule.onNodeWithText("Runde 1 · bis 23:00 Uhr").assertExists()
        rule.onNodeWithText("ab 02:00 Uhr").assertExists()
        // On the server, shift 501 has stored the PSA confirmation, and user 1 has an open time
        // entry, one with no endedAt.
        val schicht = state.schichten.first { it.id == 501 }
        assertTrue(schicht.psaBestaetigt)
        assertTrue(state.zeiten.any { it.userId == 1 && it.endedAt == null })
        // An empty localStore queue shows the start went to the server directly instead of waiting
        // to be sent.
        assertEquals(0, app.localStore.pending().size)
        assertEquals(501, app.tokenStore.activeShiftAssignmentId)
        assertEquals("Revier Nacht", app.tokenStore.activeShiftName)
        assertNotNull(app.tokenStore.schichtStartIso)

        // Opening an object leaves the shift view (Schicht beenden disappears) and shows that
        // object's patrol with its start button.
        rule.onNodeWithText("Lagerhalle Nord").performClick()
        weg("Schicht beenden")
        rule.warteAufText("Rundgang starten")
        rule.onNodeWithText("Rundgang starten").performClick()
        rule.warteAufText("Läuft ·")
        // Pressing back from the running patrol returns to the shift view, where the object is now
        // marked as running together with the walker's name.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.warteAufText("Läuft (Max Wächter)")
    }

    /**
     * Anna's shift 503 goes straight to a plain confirmation with no PSA checklist.
     */
    @Test
    fun psaSchonBestaetigtUndSchichtBeenden() {
        zurSchichtliste("anna@wachdienst.example", "admin123")
        rule.warteAufText("Revier Tag")
        rule.onNodeWithText("Revier Tag").performClick()
        rule.warteAufText("Schicht jetzt starten?")
        rule.onNodeWithText("Dienstausweis dabei").assertDoesNotExist()
        rule.onNodeWithText("Starten").performClick()
        rule.warteAufText("Lagerhalle Nord")
        assertEquals(503, app.tokenStore.activeShiftAssignmentId)

        // Ending needs the button and then Beenden in the confirmation, after which the app is
        // back at the main menu.
        rule.onNodeWithText("Schicht beenden").performClick()
        rule.onNodeWithText("Beenden").performClick()
        rule.warteAufText("Hallo, ")
        // After ending, shift 503 is closed, every time entry of user 2 has ended, and the three
        // shift fields in tokenStore are cleared.
        assertNotNull(state.schichten.first { it.id == 503 }.endedAt)
        assertTrue(state.zeiten.filter { it.userId == 2 }.all { it.endedAt != null })
        assertNull(app.tokenStore.activeShiftAssignmentId)
        assertNull(app.tokenStore.activeShiftName)
        assertNull(app.tokenStore.schichtStartIso)
        assertEquals(0, app.localStore.pending().size)
    }

    /**
     * One server serves the whole class, so shift and time data changed by one test stay visible
     * to the tests that run after it.
     */
    companion object {
        @BeforeClass @JvmStatic fun start() { Testserver.starte() }
        @AfterClass @JvmStatic fun stopp() { Testserver.stoppe() }
    }
}
