/*
 * UI tests of the vehicle handover at shift start: a pickup with photos, a defect, a call to the
 * ops centre and odometer warnings; a return after discarded photos; and a report that no pickup
 * is possible. schichtStarten logs in, waits for the ops-centre number and starts the named shift.
 * foto answers each camera request by writing a small JPEG into the file the app asked for. The
 * tests then read the handover record stored by the test server, the vehicle's odometer and the
 * app's local stores. Camera results go through Robolectric's shadow activity, or through the
 * activity result registry when the activity is recreated.
 */
package de.allaro.wachdienst

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.allaro.wachdienst.stub.StubUebergabe
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Fahrzeugübernahme, Rückgabe und „Übernahme nicht möglich“, vom Schichtstart aus. */
@RunWith(RobolectricTestRunner::class)
class FahrzeugTest {
    @get:Rule
    val rule = appRegel()

    private val app get() = ApplicationProvider.getApplicationContext<WachdienstApp>()
    private val state get() = Testserver.server.state

    /** Anmelden und die Schicht [schicht] starten (PSA-Haken, wo verlangt). */
    private fun schichtStarten(schicht: String, email: String, passwort: String, psa: Boolean) {
        rule.anmelden(email, passwort)
        rule.warteAufText("Hallo, ")
        // Die Nummer der Leitstelle kommt mit me() auf dem Dashboard.
        rule.waitUntil(10_000) { rule.waitForIdle(); app.tokenStore.opsCenterPhone != null }
        rule.onNodeWithText("REVIER").performClick()
        rule.warteAufText(schicht)
        rule.onNodeWithText(schicht).performClick()
        // The three PSA checkboxes are ticked only for shifts that ask for them.
        if (psa) listOf("Dienstausweis dabei", "Dienstkleidung angelegt", "Ausrüstung vollständig")
            .forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Starten").performClick()
    }

    /**
     * Tippt [seite] an und beantwortet die Kamera mit einem JPEG, das der Test schreibt; mit
     * [neuAufgebaut] wird die Activity dazwischen neu erzeugt (z. B. Drehen bei offener Kamera).
     */
    private fun foto(seite: String, neuAufgebaut: Boolean = false): File {
        // Scrolled first, since the side buttons can lie below the visible area.
        rule.onNodeWithText(seite).performScrollTo().performClick()
        rule.waitForIdle()
        val aktivitaet = shadowOf(rule.activity)
        // The shadow returns the camera intent the app launched for a result and takes it off its
        // queue.
        val anfrage = aktivitaet.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, anfrage.intent.action)
        val uri = anfrage.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The file is found through the URI's last segment under filesDir/photos, where the app is
        // expected to read the photo from.
        val datei = File(File(app.filesDir, "photos"), uri.lastPathSegment!!)
        // A blank 64 x 48 RGB image saved as JPEG is enough to count as a photo.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", datei)
        if (neuAufgebaut) {
            // The activity is recreated while the camera is open, and the result is then delivered
            // to the new activity's registry under the original request code, as the system would
            // do after a rotation.
            rule.activityRule.scenario.recreate()
            rule.runOnUiThread { rule.activity.activityResultRegistry.dispatchResult(anfrage.requestCode, Activity.RESULT_OK, null) }
        } else aktivitaet.receiveResult(anfrage.intent, Activity.RESULT_OK, null)
        rule.waitForIdle()
        return datei
    }

    /**
     * The side labels in screen order; the pickup test expects them stored as front, rear, left
     * and right.
     */
    private val seiten = listOf("Fahrzeug vorne", "Fahrzeug hinten", "Linke Seite", "Rechte Seite")

    @Test
    fun uebernahmeMitMangelAnrufUndKmWarnung() {
        schichtStarten("Revier Mobil", "max@wachdienst.example", "geheim", psa = true)
        // Schicht 502 verlangt Fahrzeug 1: es ist vorgewählt, es geht gleich zu den Fotos.
        rule.warteAufText("FAHRZEUG ÜBERNEHMEN")
        rule.warteAufText("HH-AW 101")
        seiten.dropLast(1).forEach { foto(it) }
        // Only the last photo crosses a recreation, and "4 von 4" then shows that the first three
        // photos survived it.
        foto(seiten.last(), neuAufgebaut = true)
        rule.warteAufText("Aufnahmen 4 von 4")
        rule.onNodeWithText("WEITER ZUR ZUSTANDSPRÜFUNG").performScrollTo().performClick()
        // Marking a defect disables the way to the odometer; the test calls and types a note
        // before it goes on.
        rule.onNodeWithText("Beleuchtung").performClick()
        rule.onNodeWithText("WEITER ZUM KM-STAND").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("EINSATZLEITUNG ANRUFEN").performScrollTo().performClick()
        rule.warteAufText("EINSATZLEITUNG ERNEUT ANRUFEN")
        val waehlen = shadowOf(rule.activity).nextStartedActivity // die jüngste
        // ACTION_DIAL opens the dialer with the number but does not place the call.
        assertEquals(Intent.ACTION_DIAL, waehlen.action)
        assertEquals("tel:+49 40 1234560", waehlen.data.toString())
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("Blinker hinten links")
        rule.onNodeWithText("WEITER ZUM KM-STAND").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("40000")
        // The last known reading is 48210: 40000 is below it and 58000 is 9790 higher, more than
        // 5000, so both warn; 48300, only 90 higher, passes.
        rule.warteAufText("unter dem letzten bekannten Stand (48210 km)")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("58000")
        rule.warteAufText("über 5.000 km mehr")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("48300")
        rule.onNodeWithText("ÜBERNAHME ABSCHLIESSEN").performClick()

        // Weiter zur aktiven Schicht; die Übergabe ist mit Fotos und Seiten beim Server.
        rule.warteAufText("Parkhaus Süd")
        // single also asserts that there is exactly one pickup record for user 1.
        val u = state.uebergaben.single { it.userId == 1 && it.type == "pickup" }
        assertEquals("pickup", u.type)
        assertEquals(1, u.vehicleId)
        assertEquals(502, u.shiftAssignmentId)
        assertEquals(4, u.fotos)
        assertEquals(listOf("front", "rear", "left", "right"), u.seiten)
        assertFalse(u.conditionOk)
        // The stored note joins the checked item and the typed text with an en dash.
        assertEquals("Beleuchtung – Blinker hinten links", u.defectNote)
        assertTrue(u.opsCenterCalled)
        // The reading is also written to the vehicle record itself.
        assertEquals(48300, state.fahrzeuge.first { it.id == 1 }.odometerKm)
        // The vehicle stays recorded locally as held until it is returned.
        assertEquals(1, app.tokenStore.offenesFahrzeugId)
        // Nothing is left queued; the pickup reached the server directly.
        assertEquals(0, app.localStore.pending().size)
    }

    @Test
    fun rueckgabeNachVerworfenenFotos() {
        // An open pickup of vehicle 2 by user 2 on the server, so that user's next handover is a
        // return.
        synchronized(state) { state.uebergaben += StubUebergabe(id = 90, userId = 2, vehicleId = 2, type = "pickup", odometerKm = 113000) }
        schichtStarten("Revier Tag", "anna@wachdienst.example", "admin123", psa = false)
        rule.warteAufText("Fahrzeug übernehmen")
        rule.onNodeWithText("Fahrzeug übernehmen").performClick()
        // Offene Übernahme beim Server: Rückgabe dieses Wagens.
        rule.warteAufText("FAHRZEUG ABGEBEN")
        // Verlassen nach einem Foto fragt nach und löscht das Foto.
        val erstes = foto("Fahrzeug vorne")
        // The photo exists on disk before the screen is left.
        assertTrue(erstes.exists())
        rule.onNodeWithContentDescription("Zurück").performClick()
        rule.onNodeWithText("Verwerfen").performClick()
        rule.warteAufText("Schicht beenden")
        // Discarding deletes the photo already taken.
        assertFalse(erstes.exists())

        rule.onNodeWithText("Fahrzeug übernehmen").performClick()
        rule.warteAufText("FAHRZEUG ABGEBEN")
        seiten.forEach { foto(it) }
        rule.onNodeWithText("WEITER ZUR ZUSTANDSPRÜFUNG").performScrollTo().performClick()
        rule.onNodeWithText("WEITER ZUM KM-STAND").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("113150")
        rule.onNodeWithText("ABGABE ABSCHLIESSEN").performClick()
        rule.warteAufText("Schicht beenden")
        // The screen switches back before the record can be checked, so the test polls for it.
        rule.waitUntil(10_000) { state.uebergaben.any { it.type == "return" } }
        val r = state.uebergaben.single { it.type == "return" }
        assertEquals("return", r.type)
        assertEquals(2, r.vehicleId)
        assertTrue(r.conditionOk)
        // A return clears the locally held vehicle.
        assertNull(app.tokenStore.offenesFahrzeugId)
    }

    @Test
    fun uebernahmeNichtMoeglichMeldetGrund() {
        schichtStarten("Revier Tag", "anna@wachdienst.example", "admin123", psa = false)
        rule.warteAufText("Fahrzeug übernehmen")
        rule.onNodeWithText("Fahrzeug übernehmen").performClick()
        rule.warteAufText("Fahrzeug wählen")
        // No vehicle is picked; Melden stays disabled until a reason is typed.
        rule.onNodeWithText("Diesen Dienst ohne Fahrzeug antreten", substring = true).performClick()
        rule.onNodeWithText("Melden").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("Sachschaden vorne")
        rule.onNodeWithText("Melden").performClick()
        rule.warteAufText("Schicht beenden")
        rule.waitUntil(10_000) { state.uebergaben.any { it.type == "refused" } }
        val m = state.uebergaben.single { it.type == "refused" }
        // Ohne Auswahl meldet die App den ersten Wagen der Liste.
        assertEquals(1, m.vehicleId)
        assertEquals(503, m.shiftAssignmentId)
        assertEquals("Sachschaden vorne", m.defectNote)
        assertEquals(0, app.localStore.pending().size)
    }

    companion object {
        @BeforeClass @JvmStatic fun start() { Testserver.starte() }
        /**
         * Restarted in a finally block elsewhere, so the class hook only has to stop the server
         * here.
         */
        @AfterClass @JvmStatic fun stopp() { Testserver.stoppe() }
    }
}
