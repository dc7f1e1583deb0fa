/*
 * UI tests of the intervention flow: starting for an alarm site from the dashboard, reporting
 * arrival, recording a finding with a photo, completing with a signature, cancelling, and
 * reopening an open intervention after login. einsatzStarten and ankunftMelden bring a test to the
 * arrival stage and return the server's intervention record, which the test then reads directly.
 * Failures are produced by changing server state between taps, under its lock, or by stopping the
 * server. They are checked through the local store's pending and rejected entries for the
 * intervention.
 */
package de.allaro.wachdienst

import android.app.Activity
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import de.allaro.wachdienst.stub.StubIntervention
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
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InterventionTest {
    @get:Rule
    val rule = appRegel()

    private val app get() = ApplicationProvider.getApplicationContext<WachdienstApp>()
    private val server get() = Testserver.server

    /** Vom Dashboard: Objekt "Lagerhalle Nord" mit dem vorgewählten Grund starten. */
    private fun einsatzStarten(anmelden: Boolean = true): StubIntervention {
        // Tests that start a second intervention pass false, because they are already logged in.
        if (anmelden) rule.anmelden()
        rule.warteAufText("INTERVENTION")
        rule.onNodeWithText("INTERVENTION").performClick()
        rule.warteAufText("-- Bitte Objekt wählen --")
        rule.onNodeWithText("-- Bitte Objekt wählen --").performClick()
        // Opening the dropdown shows the sites under customer headings.
        rule.warteAufText("KUNDE: NORDLOG GMBH")
        rule.onNodeWithText("Lagerhalle Nord").performClick()
        rule.onNodeWithText("EINSATZ STARTEN").performClick()
        rule.warteAufText("ANKUNFT MELDEN")
        // Returns the newest intervention on the server, read under the state lock.
        return synchronized(server.state) { server.state.interventionen.last() }
    }

    private fun ankunftMelden(e: StubIntervention) {
        // Counts the logged GET requests for this intervention, so the test can see when the
        // screen reloads it.
        val abrufe = { Testserver.server.state.anfragen.count { it.methode == "GET" && it.pfad == "interventionen/${e.id}" } }
        val vorher = abrufe()
        rule.onNodeWithText("ANKUNFT MELDEN").performClick()
        rule.warteAufText("FESTSTELLUNG ERFASSEN")
        // Nach dem Senden lädt der Bildschirm den Einsatz neu; erst dann steht die Ankunft auch dort.
        rule.waitUntil(10_000) { rule.waitForIdle(); e.arrivedAt != null && abrufe() > vorher }
        // Checked again after the reload, so the screen has settled.
        rule.warteAufText("FESTSTELLUNG ERFASSEN")
    }

    @Test
    fun startZeigtNurAlarmobjekteUndMeldetFehler() {
        rule.anmelden()
        rule.warteAufText("INTERVENTION")
        rule.onNodeWithText("INTERVENTION").performClick()
        rule.warteAufText("-- Bitte Objekt wählen --")
        // Einbruchalarm is preselected as the reason; it is the reason asserted on the stored
        // record below.
        rule.onNodeWithText("Einbruchalarm").assertExists()
        rule.onNodeWithText("-- Bitte Objekt wählen --").performClick()
        rule.warteAufText("KUNDE: KFZ BECKER KG")
        // A site the test expects to be left out of the alarm-site list.
        rule.onNodeWithText("Baustelle West").assertDoesNotExist()
        rule.onNodeWithText("Autohaus Süd").performClick()
        // Das Objekt verschwindet auf dem Server: der Start scheitert mit seinem Status.
        val objekt = synchronized(server.state) { server.state.objekte.first { it.id == 12 }.also { server.state.objekte.remove(it) } }
        rule.onNodeWithText("EINSATZ STARTEN").performClick()
        // The failed start shows the HTTP status, and the selection stays, so the next tap can try
        // again.
        rule.warteAufText("Einsatz konnte nicht gestartet werden (404).")
        synchronized(server.state) { server.state.objekte += objekt }
        rule.onNodeWithText("EINSATZ STARTEN").performClick()
        rule.warteAufText("ANKUNFT MELDEN")
        rule.onNodeWithText("Autohaus Süd").assertExists()
        val e = server.state.interventionen.last()
        assertEquals("einbruchalarm", e.alarmReason)
        // The started intervention is remembered locally, so it can be reopened after a new login.
        assertEquals(e.id, app.tokenStore.activeInterventionId)
        // Die Objekte liegen für den Betrieb ohne Netz in der Ablage.
        assertTrue(app.localStore.get("alarmobjekte")!!.contains("Lagerhalle Nord"))
    }

    @Test
    fun ankunftWirdGemeldetUndAngezeigt() {
        val e = einsatzStarten()
        ankunftMelden(e)
        rule.warteAufText("Ankunft vor Ort")
        // arrivedAt is an ISO timestamp with offset, shown as HH:mm in the device's zone.
        val uhrzeit = java.time.OffsetDateTime.parse(e.arrivedAt).atZoneSameInstant(java.time.ZoneId.systemDefault())
        // The same time text matches more than one node, so the second match is checked.
        rule.onAllNodesWithText("%02d:%02d".format(uhrzeit.hour, uhrzeit.minute))[1].assertExists()
        // The arrival report did not stay queued for this intervention.
        assertTrue(app.localStore.pendingForIntervention(e.id).isEmpty())
    }

    @Test
    fun feststellungMitNotizUndFoto() {
        val e = einsatzStarten()
        ankunftMelden(e)
        rule.onNodeWithText("FESTSTELLUNG ERFASSEN").performClick()
        rule.warteAufText("AUSSENHAUT")
        rule.onNodeWithText("Fehlalarm BMA").assertDoesNotExist()
        rule.onNodeWithText("Tür aufgebrochen").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Hintertür offen")
        rule.onNodeWithText("FOTO AUFNEHMEN").performClick()
        // Runs once the UI is idle, so the camera request has already been started.
        rule.runOnIdle {
            val shadow = shadowOf(rule.activity)
            val anfrage = shadow.nextStartedActivityForResult
            val ziel = anfrage.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!
            val datei = File(app.filesDir, "photos/" + ziel.lastPathSegment)
            // A 40 x 30 bitmap saved as JPEG at quality 90 into the file the app asked the camera
            // to fill.
            datei.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shadow.receiveResult(anfrage.intent, Activity.RESULT_OK, null)
        }
        rule.warteAufText("FOTO AUFNEHMEN (1)")
        rule.onNodeWithText("SPEICHERN").performClick()
        rule.warteAufText("Hintertür offen")
        // The finding reaches the server after the screen changes, so the test polls for it.
        rule.waitUntil(5_000) { e.events.any { it.type == "finding" } }
        val f = e.events.single { it.type == "finding" }
        assertEquals("Tür aufgebrochen", f.label)
        assertEquals(1, f.photoIds.size)
        // The photo id refers to non-empty image bytes stored by the server.
        assertTrue(server.state.einsatzFotos.getValue(f.photoIds[0]).isNotEmpty())
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Foto 1").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun unterschreibenUndAbschliessen() {
        rule.warteAufText("EINSATZ ABSCHLIESSEN")
        rule.onNodeWithText("EINSATZ ABSCHLIESSEN").performClick()
        rule.warteAufText("UNTERSCHRIFT")
        // A single swipe across the signature pad leaves a stroke to sign with.
        rule.onNodeWithTag("unterschrift").performTouchInput { swipe(Offset(20f, 20f), Offset(200f, 120f)) }
        rule.onNodeWithText("ABSCHLIESSEN").performClick()
    }

    @Test
    fun abschlussMitUnterschriftUndAbgewiesenerAbschluss() {
        val e = einsatzStarten()
        ankunftMelden(e)
        unterschreibenUndAbschliessen()
        rule.warteAufText("Abschluss übertragen.")
        rule.onNodeWithText("Abfahrt").assertExists()
        assertNotNull(e.departedAt)
        // Completion set the departure time and stored non-empty signature bytes.
        assertTrue(e.signatur!!.isNotEmpty())
        rule.onNodeWithText("ZUM DASHBOARD").performClick()
        rule.warteAufText("Hallo, ")
        // Leaving a finished intervention clears the locally remembered id.
        assertNull(app.tokenStore.activeInterventionId)

        // Ein zweiter Einsatz, den die Leitung inzwischen geschlossen hat: 410, der Abschluss wird abgewiesen.
        val zweiter = einsatzStarten(anmelden = false)
        ankunftMelden(zweiter)
        // Set under the lock while the app still shows the intervention as open.
        synchronized(server.state) { zweiter.departedAt = "2026-01-01T10:00:00+01:00" }
        unterschreibenUndAbschliessen()
        rule.warteAufText("abgewiesen")
        // Exactly one rejected operation is held for this intervention.
        assertEquals(1, app.localStore.rejectedForIntervention(zweiter.id))
    }

    @Test
    fun abschlussOhneVerbindungIstUnterwegs() {
        val e = einsatzStarten()
        ankunftMelden(e)
        // With the server stopped, the completion cannot be sent and has to stay queued; the
        // finally block restarts the server for the remaining tests.
        Testserver.stoppe()
        try {
            unterschreibenUndAbschliessen()
            rule.warteAufText("unterwegs")
            // Only the completion is queued, because the arrival was sent before the server
            // stopped.
            assertEquals(listOf("intervention_complete"), app.localStore.pendingForIntervention(e.id).map { it.kind })
        } finally {
            Testserver.starte()
        }
    }

    @Test
    fun abbruchMitGrundFuehrtZumDashboard() {
        val e = einsatzStarten()
        rule.onNodeWithText("EINSATZ ABBRECHEN").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Fehlalarm laut NSL")
        // Abbrechen in the dialog confirms the cancellation with the typed reason.
        rule.onNodeWithText("Abbrechen").performClick()
        rule.warteAufText("Hallo, ")
        assertEquals("Fehlalarm laut NSL", e.cancelReason)
        assertNotNull(e.cancelledAt)
        assertNull(app.tokenStore.activeInterventionId)
    }

    @Test
    fun offenerEinsatzWirdNachDerAnmeldungWiederGeoeffnet() {
        synchronized(server.state) {
            // An open intervention with id 77 for user 1, with the alarm received but no arrival
            // yet.
            server.state.interventionen += StubIntervention(id = 77, benutzerId = 1, siteId = 11, alarmReason = "brandalarm", alarmReceivedAt = "2026-01-01T09:00:00+01:00")
        }
        // Set before login, so the app opens intervention 77 instead of staying on the dashboard.
        app.tokenStore.activeInterventionId = 77
        rule.anmelden()
        rule.warteAufText("Bürohaus Mitte")
        rule.onNodeWithText("Brandalarm / BMA").assertExists()
    }

    companion object {
        @BeforeClass @JvmStatic fun start() { Testserver.starte() }
        @AfterClass @JvmStatic fun stop() { Testserver.stoppe() }
    }
}
