/*
 * UI tests of the duty-roster screen: the monthly plan with totals and month paging, absences and
 * the leave balance, submitting absence requests and withdrawing them. Each test logs in and opens
 * the roster through dienstplanOeffnen. Where needed it first changes the test server's state
 * under its lock, and afterwards it checks the screen and the records the server stored. The
 * roster is a scrolling list, so zeige brings a text into view before it is asserted or clicked,
 * and dates are set through the platform date picker.
 */
package de.allaro.wachdienst

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import de.allaro.wachdienst.stub.StubAbwesenheit
import de.allaro.wachdienst.stub.StubPlanSchicht
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
class DienstplanTest {
    @get:Rule
    val rule = appRegel()

    private val state get() = Testserver.server.state

    /**
     * Waits first for the tile after login and then for the screen title, so the following steps
     * run on the loaded roster.
     */
    private fun dienstplanOeffnen() {
        rule.anmelden()
        rule.warteAufText("DIENSTPLAN")
        rule.onNodeWithText("DIENSTPLAN").performClick()
        rule.warteAufText("Dienstplan")
    }

    /** Scrollt die Liste zu [text] (Teiltext), sobald er da ist. */
    private fun zeige(text: String) = rule.waitUntil(10_000) {
        // performScrollToNode throws while the text is not in the list yet; runCatching turns that
        // into another try until the 10 s limit.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun datumWaehlen(feld: String, jahr: Int, monat: Int, tag: Int) {
        zeige(feld)
        rule.onNodeWithText(feld).performClick()
        rule.runOnUiThread {
            // The field opens a platform DatePickerDialog, which Robolectric's ShadowDialog
            // returns as the latest dialog.
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePicker months count from 0, so June, passed as 6, becomes 5.
            dialog.updateDate(jahr, monat - 1, tag)
            // Pressing the positive button fires the app's date listener just as a user tap would.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    @Test
    fun monatsplanMitSummenUndMonatswechsel() {
        // Shifts are placed relative to the current month, so the test works on any run date.
        val jetzt = YearMonth.now()
        synchronized(state) {
            // Cleared so that only these two shifts count towards the month.
            state.planSchichten.clear()
            // Ends after midnight with a 30 min break; this is the shift the night total at 256 is
            // checked against.
            state.planSchichten += StubPlanSchicht(101, 1, jetzt.atDay(3).toString(), "Testdienst A", site = "Lagerhalle Nord",
                startTime = "20:00", endTime = "04:30", breakMinutes = 30)
            // Falls in the following month, so it must only appear after paging forward.
            state.planSchichten += StubPlanSchicht(102, 1, jetzt.plusMonths(1).atDay(4).toString(), "Testdienst B",
                startTime = "08:00", endTime = "12:00")
        }
        dienstplanOeffnen()
        rule.warteAufText("Testdienst A")
        rule.onNodeWithText("Lagerhalle Nord").assertExists()
        rule.onNodeWithText("20:00 – 04:30 (Pause 30 min)").assertExists()
        zeige("Nacht (+25 %)")
        // More than one node may read 6,5 h, so the first one is taken.
        rule.onAllNodesWithText("6,5 h")[0].assertExists()
        zeige("WEITER ›")
        rule.onNodeWithText("WEITER ›").performClick()
        rule.warteAufText("Testdienst B")
        rule.onNodeWithText("Testdienst A", substring = true).assertDoesNotExist()
        // The month heading uses YearMonth's yyyy-MM text.
        rule.onNodeWithText(jetzt.plusMonths(1).toString()).assertExists()
    }

    @Test
    fun abwesenheitenUndUrlaubskonto() {
        // Relies on the absences and leave balance already in the server's state; nothing is added
        // here.
        dienstplanOeffnen()
        zeige("Familienfeier")
        rule.onNodeWithText("02.03.2099 – 06.03.2099").assertExists()
        rule.onAllNodesWithText("genehmigt")[0].assertExists()
        zeige("Anspruch")
        rule.onNodeWithText("30 Tage").assertExists()
    }

    @Test
    fun antragUngueltigGenehmigungsfreiUndMitGenehmigung() {
        dienstplanOeffnen()
        zeige("Krankheit")
        rule.onNodeWithText("Krankheit").performClick()
        zeige("Gilt ohne Genehmigung als eingetragen.")
        datumWaehlen("VON", 2099, 6, 3)
        // End before start, to trigger the validation message.
        datumWaehlen("BIS", 2099, 6, 1)
        zeige("ANTRAG ABSENDEN")
        // Typed before the rejected submit, so the test can check that the note survives the
        // failed validation.
        rule.onNode(hasSetTextAction()).performTextInput("Arzttermin")
        rule.onNodeWithText("ANTRAG ABSENDEN").performClick()
        zeige("Das Ende darf nicht vor dem Beginn liegen.")
        rule.onNodeWithText("Arzttermin").assertExists()
        datumWaehlen("BIS", 2099, 6, 5)
        zeige("ANTRAG ABSENDEN")
        rule.onNodeWithText("ANTRAG ABSENDEN").performClick()
        // 3 to 5 June counted inclusively gives 3 days.
        zeige("Eingetragen: 3 Tage.")
        val neu = state.abwesenheiten.last()
        // Sick leave needs no approval, so the server stores it as approved, with the typed
        // comment.
        assertEquals(listOf("2099-06-03", "2099-06-05", "approved", "Arzttermin"), listOf(neu.startDate, neu.endDate, neu.status, neu.comment))
        zeige("03.06.2099 – 05.06.2099")

        zeige("Unbezahlter Urlaub")
        // Die Art-Auswahl (anklickbar), nicht ein Eintrag der Abwesenheitsliste.
        rule.onAllNodes(hasText("Urlaub") and hasClickAction()).onFirst().performClick()
        zeige("Wird der Leitung zur Genehmigung vorgelegt.")
        datumWaehlen("VON", 2099, 6, 1)
        datumWaehlen("BIS", 2099, 6, 1)
        zeige("ANTRAG ABSENDEN")
        rule.onNodeWithText("ANTRAG ABSENDEN").performClick()
        zeige("Antrag über 1 Tag gestellt.")
        // Leave needs approval, so it stays pending on the server.
        assertEquals("pending", state.abwesenheiten.last().status)
        // Eine leere Bemerkung geht als leeres Feld hinaus.
        assertEquals(true, state.anfragen.last { it.pfad == "dienstplan/abwesenheiten" && it.methode == "POST" }.text.contains("comment="))
    }

    @Test
    fun zuruecknehmenUndSchonZurueckgenommen() {
        synchronized(state) {
            // Only absences 1 and 2 from the starting state remain, plus a pending one with id 50.
            state.abwesenheiten.removeAll { it.id > 2 }
            state.abwesenheiten += StubAbwesenheit(50, 1, 3, "2099-07-01", "2099-07-02", "pending", "Umzug")
        }
        dienstplanOeffnen()
        zeige("Umzug")
        // Two withdrawable entries; the test expects the second button to belong to id 50.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("ZURÜCKNEHMEN").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("ZURÜCKNEHMEN")[1].performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Umzug").fetchSemanticsNodes().isEmpty() }
        assertEquals("withdrawn", state.abwesenheiten.first { it.id == 50 }.status)

        // Auf einem anderen Gerät schon zurückgenommen: 410 mit Meldung, die Liste lädt neu.
        synchronized(state) { state.abwesenheiten.first { it.id == 2 }.status = "withdrawn" }
        // The remaining button belongs to id 2, which the server already lists as withdrawn.
        rule.onAllNodesWithText("ZURÜCKNEHMEN")[0].performClick()
        zeige("Die Abwesenheit ist bereits zurückgenommen.")
        // After the reload, the withdrawn entry is gone from the list.
        rule.onNodeWithText("Familienfeier").assertDoesNotExist()
    }

    companion object {
        @BeforeClass @JvmStatic fun start() { Testserver.starte() }
        @AfterClass @JvmStatic fun stop() { Testserver.stoppe() }
    }
}
