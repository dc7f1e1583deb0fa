/*
 * Tests the patrol screens against the class-wide server. The areas covered are object info and
 * documents, starting a patrol, NFC scans with order, minimum-stay and repeat rules, unknown
 * chips, emergency entries, pause, abort, completion, auto logout, incident reports with photos,
 * GPS track points and the map. Each test seeds an open run with lauf and sets activePatrolId so
 * that the app opens that patrol after login. Input is fed in as simulated NFC intents, GPS fixes
 * and activity results. The test then checks the server's recorded runs, scans and request log.
 * Reads and writes of the server state are wrapped in synchronized(state) because the app may be
 * calling the server at the same time.
 */
package de.allaro.wachdienst

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import android.nfc.NfcAdapter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.allaro.wachdienst.data.openDownloadedDocument
import de.allaro.wachdienst.stub.StubDurchgang
import de.allaro.wachdienst.stub.StubScan
import de.allaro.wachdienst.stub.durchgangEroeffnen
import de.allaro.wachdienst.stub.naechsteDurchgangsId
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response
import java.time.OffsetDateTime
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class RundgangTest {
    /**
     * appRegel also clears the FileProvider cache, which the document test needs because every
     * Robolectric test gets a new data directory.
     */
    @get:Rule
    val rule = appRegel()

    /**
     * These are getters, so after starte replaces the server they read the new instance.
     */
    private val app get() = ApplicationProvider.getApplicationContext<WachdienstApp>()
    private val state get() = Testserver.server.state

    /**
     * The server lives for the whole class, so before each test this removes the runs, events and
     * track points left by earlier tests and turns maintenance mode off. Everything else stays,
     * including the request log state.anfragen, so request counts cover all earlier tests in the
     * class, and chip assignments to checkpoints persist too.
     */
    @Before
    fun leeren() = synchronized(state) { state.durchgaenge.clear(); state.ereignisse.clear(); state.spurpunkte.clear(); state.wartung = false }

    /** Ein offener Durchgang beim Server, begonnen vor [vorMin] Minuten, mit Scans (Punkt to vor Minuten). */
    private fun lauf(patrol: Int, vorMin: Long, vararg scans: Pair<Int, Long>): StubDurchgang = synchronized(state) {
        // Each scan gets a fresh id and a timestamp relative to now. For example, lauf(10, 60, 101
        // to 10L) is a run on patrol 10 started 60 minutes ago, with checkpoint 101 scanned 10
        // minutes ago.
        state.durchgangEroeffnen(patrol, 1, null, OffsetDateTime.now().minusMinutes(vorMin).toString()).also { d ->
            scans.forEach { (cp, min) -> d.scans += StubScan(state.naechsteDurchgangsId(), cp, OffsetDateTime.now().minusMinutes(min).toString(), false, null, null, null) }
        }
    }

    /** Nach der Anmeldung öffnet die App den offenen Rundgang. */
    private fun oeffnen(patrol: Int, name: String) {
        // Setting activePatrolId before logging in makes the app open that patrol instead of the
        // main menu; waiting for its name confirms it did.
        app.tokenStore.activePatrolId = patrol
        rule.anmelden()
        rule.warteAufText(name)
    }

    /** Ein Chip wird gelesen, während die App läuft (singleTop: onNewIntent). */
    private fun chip(hex: String) {
        // The hex string is split into two-character groups, and each group is parsed base 16 into
        // one byte; for example "0AFF" becomes 0x0A and 0xFF, which is -1 as a Byte. Because
        // toInt(16) accepts both cases, the resulting bytes do not depend on letter case.
        val intent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_ID, hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        rule.activityRule.scenario.onActivity {
            // onNewIntent is protected, so it is called through reflection on the running
            // activity, the same way the system delivers a new tag to a singleTop activity.
            ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
        }
    }

    /** Wartet auf den Server; fetchSemanticsNodes lässt dabei die Hauptschleife der App laufen. */
    private fun warteAufServer(pruefung: () -> Boolean) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText("").fetchSemanticsNodes(); synchronized(state) { pruefung() } }

    /**
     * Counts the scans of checkpoint cp in run d, which lets the tests assert that a refused scan
     * added nothing.
     */
    private fun scans(d: StubDurchgang, cp: Int) = synchronized(state) { d.scans.count { it.checkpointId == cp } }

    @Test
    fun objektdatenUndDokumente() {
        oeffnen(10, "Kontrollgang Lager Nord")
        rule.onNodeWithText("Info").performClick()
        rule.warteAufText("Hafenstraße 12, 20457 Hamburg")
        for (t in listOf("OBJ-100", "EMA 4711", "NSL Hamburg · +49 40 999000", "Petra Lager · +49 40 555123", "S-17")) rule.onNodeWithText(t).assertExists()
        rule.onNodeWithText("Alarmplan").performScrollTo().performClick()
        // Robolectric's shadow records started activities instead of launching them: peek only
        // looks, and nextStartedActivity then takes the intent.
        val start = Shadows.shadowOf(app)
        warteAufServer { start.peekNextStartedActivity() != null }
        val intent = start.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("de.allaro.wachdienst.fileprovider", intent.data?.authority)
        // The download is stored in cacheDir/documents under the document's title, and its content
        // is the body the server sent.
        assertEquals("%PDF-1.4 Alarmplan Lager Nord", File(app.cacheDir, "documents/Alarmplan Lager Nord.pdf").readText())
        // Index 1 picks the second Ansehen button; this document fails to load and the app shows
        // the error message.
        rule.onAllNodesWithText("Ansehen")[1].performScrollTo().performClick()
        rule.warteAufText("„Fluchtwegplan.pdf“ konnte nicht geladen werden.")
        // Ohne App, die PDFs zeigt, wird kein Betrachter gestartet: false, keine Ausnahme.
        start.checkActivities(true)
        assertFalse(runBlocking { openDownloadedDocument(app, Response.success("%PDF".toResponseBody()), "Plan.pdf") })
    }

    @Test
    fun rundgangOeffnenUndStarten() {
        oeffnen(10, "Kontrollgang Lager Nord")
        rule.warteAufText("1. Haupttor")
        rule.onNodeWithText("2. Lagerhalle").assertExists()
        rule.onNodeWithText("Rundgang starten").performClick()
        // Starting from a fresh patrol, the app must create an open run on the server and keep
        // activePatrolId.
        warteAufServer { state.durchgaenge.any { it.patrolId == 10 && it.status == "open" } }
        rule.warteAufText("Läuft")
        assertEquals(10, app.tokenStore.activePatrolId)
    }

    @Test
    fun scansPerNfcMitReihenfolgeMindestaufenthaltUndWiederholung() {
        // The run started 60 minutes ago and has checkpoint 101 scanned 10 minutes ago, so the
        // screen shows 1 of 4 points done.
        val d = lauf(10, 60, 101 to 10L)
        oeffnen(10, "Kontrollgang Lager Nord")
        rule.warteAufText("1 von 4 Punkten")
        chip("04A10003")
        // The app refuses the out-of-order chip itself and names Lagerhalle as the point to scan
        // first.
        rule.warteAufText("Reihenfolge nicht eingehalten: zuerst „Lagerhalle“ erfassen.")
        chip("04a10002".uppercase())
        warteAufServer { d.scans.any { it.checkpointId == 102 } }
        // Waiting for the app's own queue to empty ensures the Lagerhalle scan was delivered
        // before the same chip is read again.
        rule.waitUntil(10_000) { app.localStore.pendingCountEigene() == 0 }
        chip("04A10002")
        // The repeated chip is answered by the server with 409, and the count of scans for 102
        // stays at 1.
        warteAufServer { state.anfragen.count { it.pfad == "rundgaenge/10/scans" && it.status == 409 } == 1 }
        assertEquals(1, scans(d, 102))
        chip("04A10003")
        // The next chip is refused with the minimum-stay message and nothing is recorded for 103,
        // while the progress line moves to 2 of 4.
        rule.warteAufText("Mindestaufenthalt nicht erreicht")
        assertEquals(0, scans(d, 103))
        rule.warteAufText("2 von 4 Punkten")
    }

    @Test
    fun unbekannterChipWirdZugeordnetOderAbgewiesen() {
        val d = lauf(11, 1)
        oeffnen(11, "Streife Bürohaus")
        chip("04FFEE01")
        rule.warteAufText("Welcher Punkt ist das?")
        // hasClickAction narrows the match to the selectable entry, because the point name can
        // also appear as plain text.
        rule.onNode(hasText("2. Serverraum") and hasClickAction()).performClick()
        warteAufServer { d.scans.any { it.checkpointId == 112 } }
        // Choosing a point for an unknown chip records a scan for it and stores the chip id on the
        // server as that point's tag; the assignment remains for later tests.
        assertEquals("04FFEE01", synchronized(state) { state.rundgaenge.first { it.id == 11 }.checkpoints.first { it.id == 112 }.tagIdentifier })
        chip("04A10001")
        rule.warteAufText("Welcher Punkt ist das?")
        rule.onNode(hasText("1. Empfang") and hasClickAction()).performClick()
        // A chip that is already tied to another point is not reassigned, and no scan is recorded
        // for 111.
        rule.warteAufText("Dieser Chip ist schon dem Punkt „Haupttor“ zugeordnet.")
        assertEquals(0, scans(d, 111))
    }

    @Test
    fun notfallErfasstPunktMitGrund() {
        val d = lauf(10, 5)
        oeffnen(10, "Kontrollgang Lager Nord")
        // Index 1 selects the second node labelled Notfall, which the assertion below ties to
        // checkpoint 102.
        rule.onAllNodesWithText("Notfall")[1].performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Tür blockiert")
        rule.onNodeWithText("Erfassen").performClick()
        warteAufServer { d.scans.any { it.checkpointId == 102 } }
        // single() also proves that the emergency entry produced exactly one scan, flagged with
        // the typed reason.
        val scan = synchronized(state) { d.scans.single() }
        assertTrue(scan.emergency)
        assertEquals("Tür blockiert", scan.emergencyReason)
    }

    @Test
    fun pauseUndFortsetzen() {
        val d = lauf(10, 5)
        oeffnen(10, "Kontrollgang Lager Nord")
        rule.onNodeWithText("Pause").performClick()
        // Pausing sets pausedAt on the server; a chip read while paused is refused in the app and
        // records nothing.
        warteAufServer { d.pausedAt != null }
        rule.warteAufText("Pausiert")
        chip("04A10001")
        rule.warteAufText("Der Rundgang ist pausiert")
        rule.onNodeWithText("Fortsetzen").performClick()
        // Continuing must reach the durchgaenge/{id}/fortsetzen path and clear pausedAt again.
        warteAufServer { d.pausedAt == null && state.anfragen.any { it.pfad == "durchgaenge/${d.id}/fortsetzen" } }
        rule.warteAufText("Läuft")
        assertEquals(0, scans(d, 101))
    }

    @Test
    fun abbrechenVerlaesstDenRundgang() {
        val d = lauf(10, 5)
        oeffnen(10, "Kontrollgang Lager Nord")
        // Aborting needs a confirmation. Afterwards the run's status is aborted, the app is back
        // at the main menu, and activePatrolId is cleared.
        rule.onNodeWithText("Rundgang abbrechen").performClick()
        rule.onNodeWithText("Ja, abbrechen").performClick()
        warteAufServer { d.status == "aborted" }
        rule.warteAufText("Hallo, ")
        assertNull(app.tokenStore.activePatrolId)
    }

    @Test
    fun abschlussNachAllenPflichtpunkten() {
        // Points 101 and 102 were scanned 20 and 10 minutes ago; after the third chip the run
        // becomes completed with no further input, and the app returns to the main menu.
        val d = lauf(10, 60, 101 to 20L, 102 to 10L)
        oeffnen(10, "Kontrollgang Lager Nord")
        chip("04A10003")
        warteAufServer { d.status == "completed" }
        rule.warteAufText("Hallo, ")
        assertNull(app.tokenStore.activePatrolId)
    }

    @Test
    fun abschlussVorMindestdauerGesperrt() {
        // The run on patrol 11 began 1 minute ago with 111 scanned just now. The shown wait is
        // measured from that start, and completion is not even requested: no request path ends in
        // abschliessen and the status stays open.
        val d = lauf(11, 1, 111 to 0L)
        oeffnen(11, "Streife Bürohaus")
        rule.onNodeWithText("Notfall").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Chip fehlt")
        rule.onNodeWithText("Erfassen").performClick()
        rule.warteAufText("Abschluss frühestens in 29 Min.")
        assertEquals("open", synchronized(state) { d.status })
        assertTrue(state.anfragen.none { it.pfad.endsWith("abschliessen") })
    }

    @Test
    fun punktMitAutoLogoutMeldetAb() {
        val d = lauf(10, 5)
        oeffnen(10, "Kontrollgang Lager Nord")
        // This scan is recorded for checkpoint 104, then the app shows the login screen and its
        // token is removed.
        chip("04A10004")
        rule.warteAufText("Anmelden")
        assertEquals(1, scans(d, 104))
        assertNull(app.tokenStore.token)
    }

    /** Das GPS des Telefons meldet eine Position (über den LocationManager, den die Ortung hört). */
    private fun ort(breite: Double, laenge: Double) {
        // The permission is granted first so that the app's location request is allowed.
        // waitForIdle lets the listener callback on the main looper run before the test continues.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Shadows.shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = breite; longitude = laenge; accuracy = 5f; time = System.currentTimeMillis()
        })
        rule.waitForIdle()
    }

    /** Beantwortet die zuletzt gestartete Aktivität (Kamera oder Galerie) mit OK. */
    private fun ergebnis(daten: Intent? = null): Intent {
        // Precondition: the app has just started an activity for a result; otherwise
        // nextStartedActivityForResult is null. A camera request carries EXTRA_OUTPUT, and a 64×48
        // JPEG is written into filesDir/photos under that Uri's last segment, as a camera would
        // do. The result is delivered as RESULT_OK with daten, and the request is returned so the
        // caller can check its action.
        rule.waitForIdle()
        val anfrage = Shadows.shadowOf(rule.activity).nextStartedActivityForResult.intent
        anfrage.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)?.let { uri ->
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", File(File(app.filesDir, "photos"), uri.lastPathSegment!!))
        }
        Shadows.shadowOf(rule.activity).receiveResult(anfrage, Activity.RESULT_OK, daten)
        return anfrage
    }

    @Test
    fun ereignisMitFotosWartetOhneServerUndGehtEinmalHinaus() {
        lauf(10, 5)
        oeffnen(10, "Kontrollgang Lager Nord")
        rule.onNodeWithText("Info").performClick()
        rule.onNodeWithText("Ereignis melden").performClick()
        rule.warteAufText("Einbruchspuren")
        // The type list is limited: Einbruchspuren is offered, Wasserschaden is not.
        rule.onNodeWithText("Wasserschaden").assertDoesNotExist()
        rule.onNodeWithText("Einbruchspuren").performClick()
        // The first text field holds the description and the second holds the count, as the
        // assertions on description and anzahl confirm.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Fenster aufgehebelt")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("2")
        rule.onNodeWithText("Foto aufnehmen").performScrollTo().performClick()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ergebnis().action)
        rule.warteAufText("Foto 1")
        // Ein Galeriebild, aufgenommen beim Autohaus Süd (53° 30' N, 10° 1' 12" O).
        val bild = File(app.cacheDir, "galerie.jpg")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", bild)
        ExifInterface(bild.path).apply {
            // As EXIF rationals the position is 53 + 30/60 = 53.5 N and 10 + 1/60 + 12/3600 ≈
            // 10.02 E; the app labels the photo with the site at that position.
            setAttribute(ExifInterface.TAG_GPS_LATITUDE, "53/1,30/1,0/1"); setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "10/1,1/1,12/1"); setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
            saveAttributes()
        }
        val uri = Uri.parse("content://galerie/1")
        Shadows.shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bild.inputStream() }
        rule.onNodeWithText("Aus Galerie").performScrollTo().performClick()
        assertEquals(Intent.ACTION_GET_CONTENT, ergebnis(Intent().setData(uri)).action)
        rule.warteAufText("Foto 1 - aufgenommen bei „Autohaus Süd“")
        rule.onNodeWithText("Foto 2").assertExists()
        // Der Server ist nicht erreichbar: das Ereignis wartet in der Warteschlange.
        state.wartung = true
        rule.onNodeWithText("Senden").performScrollTo().performClick()
        // The form closes even though the server is in maintenance; the report then waits in
        // localStore as exactly one site_event.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Senden").fetchSemanticsNodes().isEmpty() }
        val eintrag = app.localStore.pending().single { it.kind == "site_event" }
        assertTrue(state.ereignisse.isEmpty())
        // Wieder erreichbar; dieselbe Meldung noch einmal in der Schlange (client_uuid gleich) gilt als angenommen.
        state.wartung = false
        // Queues a second copy with the same payload, and so the same client_uuid, for site 100,
        // so that one sync sends the report twice.
        app.localStore.enqueue("site_event", 0, eintrag.payload, targetId = 100)
        runBlocking { app.syncEngine.sync() }
        val e = synchronized(state) { state.ereignisse.single() }
        // Type 2, site 100 and two photos, one from the camera and one from the gallery.
        assertEquals(listOf(2, 100, 2), listOf(e.typId, e.siteId, e.fotos.size))
        assertEquals("Fenster aufgehebelt" to 2, e.description to e.anzahl)
        // The duplicate gets exactly one 409, yet both queue entries are removed, because the app
        // counts that answer as accepted.
        assertEquals(1, state.anfragen.count { it.pfad == "ereignisse" && it.status == 409 })
        assertTrue(app.localStore.pending().none { it.kind == "site_event" })
    }

    @Test
    fun wegstreckeGehtHinausUndFremderChipZeigtNaechstePunkteZuerst() {
        lauf(10, 5)
        oeffnen(10, "Kontrollgang Lager Nord")
        rule.warteAufText("Läuft")
        ort(53.5431, 9.9861)
        // The GPS fix reaches the server as a track point of patrol 10, and the next scan carries
        // the same position.
        warteAufServer { state.spurpunkte.any { it.patrolId == 10 && it.latitude == 53.5431 && it.longitude == 9.9861 } }
        chip("04A10001")
        warteAufServer { state.durchgaenge.single().scans.any { it.checkpointId == 101 && it.latitude == 53.5431 && it.longitude == 9.9861 } }
        chip("04FFEE01")
        rule.warteAufText("Welcher Punkt ist das?")
        // Matching ". " selects the numbered point entries; reading their Text in node order gives
        // the list as it appears on screen.
        val reihe = rule.onAllNodes(hasClickAction() and hasText(". ", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }
        // The order differs from the numbering, and Haupttor, already scanned, is not offered.
        assertEquals(listOf("3. Laderampe", "2. Lagerhalle", "4. Pforte (Dienstende)"), reihe)
    }

    @Test
    fun karteFolgtDerPositionBisZurGeste() {
        lauf(10, 5)
        oeffnen(10, "Kontrollgang Lager Nord")
        rule.warteAufText("Läuft")
        ort(53.541, 9.984)
        rule.onNodeWithText("Karte").performClick()
        // Reads the camera target that the map publishes as its state text, with five decimals;
        // for example 53.541, 9.984 gives "53.54100, 9.98400".
        fun ziel() = rule.onNodeWithContentDescription("Karte").fetchSemanticsNode().config[SemanticsProperties.StateDescription]
        rule.waitUntil(5_000) { ziel() == "53.54100, 9.98400" }
        ort(53.542, 9.985)
        rule.waitUntil(5_000) { ziel() == "53.54200, 9.98500" }
        // The drag is reported as a gesture and moves the camera target, so it no longer matches
        // the last GPS fix.
        rule.onNodeWithContentDescription("Karte").performTouchInput { swipeLeft() }
        val verschoben = ziel()
        assertNotEquals("53.54200, 9.98500", verschoben)
        ort(53.543, 9.986)
        // Because ort waits for idle, this check already sees the state after the new fix was
        // processed: after a gesture the camera must stay where the user left it.
        assertEquals(verschoben, ziel())
    }

    /**
     * Started once for the class; leeren resets only part of the state between tests.
     */
    companion object {
        @BeforeClass @JvmStatic fun start() { Testserver.starte() }
        @AfterClass @JvmStatic fun stop() { Testserver.stoppe() }
    }
}
