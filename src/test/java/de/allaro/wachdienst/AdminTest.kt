/*
 * Robolectric UI tests drive the app as an administrator against a stub test server that is
 * started once per class and shared by every test. The server's state is reset from the seed file
 * before each test. Each test clicks through Compose nodes, fakes NFC chip reads and GPS fixes,
 * then waits until the server-side lists change and asserts on them. The UI and the server run
 * concurrently, so test code changes server lists only inside `synchronized(state)`, and it polls
 * with `warteBis` instead of assuming a click has already reached the server.
 */
package de.allaro.wachdienst

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.nfc.NfcAdapter
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.allaro.wachdienst.stub.StubAdminZuweisung
import de.allaro.wachdienst.stub.StubAppZugriff
import de.allaro.wachdienst.stub.StubBenutzer
import de.allaro.wachdienst.stub.StubState
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/** Admin-Menü, Kontrollpunkte, Rundgänge und Schichtplanung. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * The rule drives every UI interaction, wait and login, and gives access to the activity used
     * for the fake NFC intents.
     */
    @get:Rule
    val rule = appRegel()

    /**
     * A getter, so each access reads the server's current state object rather than a copy taken
     * when the test instance was built.
     */
    private val state get() = Testserver.server.state
    /**
     * Fixed when the test instance is created; every planner date in the tests, and the expected
     * query parameter, is computed from this one value.
     */
    private val heute = LocalDate.now()

    /** Jeder Test beginnt mit den Admin-Daten aus seed.json. */
    @Before
    fun zuruecksetzen() {
        // Parsed fresh each time, so earlier tests' changes to the seed objects cannot leak into
        // this one.
        val frisch = StubState.aus(File("stubs/seed.json"))
        // Each list is cleared and refilled under the state lock, so the server never answers from
        // a half-reset list; the other state (requests, `wartung`) is not touched here.
        synchronized(state) {
            state.adminPunkte.apply { clear(); addAll(frisch.adminPunkte) }
            state.rundgangPunkte.apply { clear(); addAll(frisch.rundgangPunkte) }
            state.adminZuweisungen.apply { clear(); addAll(frisch.adminZuweisungen) }
            state.benutzer.apply { clear(); addAll(frisch.benutzer) }
        }
    }

    /** Tippt auf [text]; in scrollbaren Seiten erst dorthin scrollen. */
    private fun klick(text: String) {
        val knoten = rule.onNodeWithText(text)
        // `performScrollTo` throws an AssertionError when the node has no scrollable ancestor;
        // swallowing it lets the same helper click on both scrolling and fixed pages.
        try { knoten.performScrollTo() } catch (_: AssertionError) {}
        // Fires the node's click action through semantics rather than an injected touch, so it
        // does not depend on where the node sits on screen.
        knoten.performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Wartet auf eine Bedingung am Server; dazwischen läuft der Hauptthread der App weiter. */
    private fun warteBis(bedingung: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); bedingung() }

    /**
     * Requires exactly one node with a scroll-to-node action; a page with two scrollable
     * containers would make this fail.
     */
    private fun hinScrollen(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    private fun alsAdminZu(kachel: String, eintrag: String? = null) {
        // Logs in with the seeded admin account and waits for the greeting before looking for the
        // tile.
        rule.anmelden("anna@wachdienst.example", "admin123")
        rule.warteAufText("Hallo, ", 20_000)
        hinScrollen(kachel)
        rule.onNodeWithText(kachel).performClick()
        eintrag?.let { rule.warteAufText(it); klick(it) }
    }

    /** Ein Chip am Telefon: MainActivity bekommt den NFC-Intent mit der Kennung. */
    private fun chipScannen(hex: String) {
        // The hex id is split into byte pairs, e.g. "04A1B2C3" becomes 0x04, 0xA1, 0xB2, 0xC3;
        // `toByte` wraps values above 127, so 0xA1 (161) is stored as -95.
        val intent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_ID, hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        rule.runOnUiThread {
            // `onNewIntent` is protected, so it is reached by reflection and run on the UI thread,
            // the way a real tag-discovered intent reaches the running activity.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(rule.activity, intent)
        }
    }

    private fun zuweisung(id: Int, schicht: Int, person: Int, tag: LocalDate) =
        synchronized(state) { state.adminZuweisungen += StubAdminZuweisung(id, schicht, person, tag.toString()) }

    // ----- Admin-Menü, Kontrollpunkte, Rundgänge -----

    @Test
    fun adminMenueOeffnetSeineEintraegeUndZurueck() {
        alsAdminZu("ADMIN")
        // Each pair is a menu entry and the page title it must open; the entry is only clicked
        // after the admin menu is visible again.
        for ((eintrag, titel) in listOf(
            "Kontrollpunkt hinzufügen" to "PUNKT ANLEGEN", "Kontrollpunkt ersetzen" to "PUNKT ERSETZEN",
            "Rundgang verwalten" to "RUNDGANG VERWALTEN", "Mehrere Tage einteilen" to "SCHICHTPLANUNG",
        )) {
            rule.warteAufText("ADMINISTRATION", 20_000)
            klick(eintrag)
            rule.warteAufText(titel, 20_000)
            rule.onNodeWithContentDescription("Zurück").performClick()
        }
        rule.warteAufText("ADMINISTRATION", 20_000)
        rule.onNodeWithContentDescription("Zurück").performClick()
        rule.warteAufText("Hallo, ", 20_000)
    }

    @Test
    fun neuerKontrollpunktMitFreiemChip() {
        alsAdminZu("ADMIN", "Kontrollpunkt hinzufügen")
        rule.warteAufText("Lager Hafenstraße", 20_000)
        klick("Lager Hafenstraße")
        rule.onNode(hasSetTextAction()).performTextInput("Zaun Süd")
        klick("Optional")
        klick("Nachtrunde Lager")
        // Das GPS des Telefons kennt eine Position (über den LocationManager, den die Ortung fragt).
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Without the fine-location permission the simulated fix would not be handed to the app's
        // location request.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Shadows.shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 53.5412; longitude = 9.9866 })
        klick("Standort übernehmen")
        // The UI shows the coordinates with five decimals, so 53.5412 appears as 53.54120.
        rule.warteAufText("53.54120, 9.98660", 20_000)
        klick("Chip scannen")
        rule.warteAufText("Den neuen Chip jetzt", 20_000)
        chipScannen("A1000002")
        // A1000002 is already on another checkpoint, so it is refused with the owner's name, and
        // scanning must be started again.
        rule.warteAufText("Dieser Chip gehört bereits zum Kontrollpunkt \"Rampe 3\" am Objekt Lager Hafenstraße.", 20_000)
        klick("Chip scannen")
        chipScannen("04A1B2C3")
        rule.warteAufText("Chip 04A1B2C3", 20_000)
        klick("Kontrollpunkt anlegen")
        rule.warteAufText("\"Zaun Süd\" wurde angelegt.", 20_000)
        // The site list grows from three to four points after creation.
        rule.warteAufText("PUNKTE AM OBJEKT (4)")
        val neu = state.adminPunkte.single { it.name == "Zaun Süd" }
        // The new point belongs to site 500 and stores the second chip, not the refused one.
        assertEquals(500 to "04A1B2C3", neu.siteId to neu.tagIdentifier)
        assertEquals(53.5412 to 9.9866, neu.latitude to neu.longitude)
        val imRundgang = state.rundgangPunkte.single { it.checkpointId == neu.id }
        assertEquals(50, imRundgang.patrolId)
        // The new point is appended to patrol 50 at position 4, after its three existing points,
        // and is not mandatory because "Optional" was tapped.
        assertEquals(4, imRundgang.position)
        assertFalse(imRundgang.mandatory)
    }

    @Test
    fun chipErsetzenNimmtNurEinenNachDemStartGelesenenFreienChip() {
        alsAdminZu("ADMIN", "Kontrollpunkt ersetzen")
        rule.warteAufText("Bürohaus Mitte", 20_000)
        klick("Bürohaus Mitte")
        klick("Haupteingang")
        // Ein vorher gelesener Chip wird beim Start des Wartens verworfen.
        chipScannen("04FFEE01")
        klick("Neuen Chip für \"Haupteingang\" scannen")
        rule.warteAufText("Den neuen Chip jetzt", 20_000)
        rule.waitForIdle()
        assertEquals("A1000004", state.adminPunkte.single { it.id == 5003 }.tagIdentifier)
        chipScannen("A1000001")
        // A1000001 belongs to "Tor Nord", so it is refused and the replacement has to be started
        // again.
        rule.warteAufText("Dieser Chip gehört bereits zum Kontrollpunkt \"Tor Nord\".", 20_000)
        klick("Neuen Chip für \"Haupteingang\" scannen")
        // The same chip as before is now accepted, because it is read after the wait started.
        chipScannen("04FFEE01")
        rule.warteAufText("trägt jetzt den neuen Chip", 20_000)
        rule.onNodeWithText("Ersetzt").assertExists()
        assertEquals("04FFEE01", state.adminPunkte.single { it.id == 5003 }.tagIdentifier)
    }

    @Test
    fun rundgangVerwaltenSpeichertBearbeitenReihenfolgeUndEntfernen() {
        alsAdminZu("ADMIN", "Rundgang verwalten")
        rule.warteAufText("Rampe 3", 20_000)
        // The first pencil edits checkpoint 5000; the new name goes to the checkpoint itself and
        // the two toggles go to its patrol entry.
        rule.onAllNodesWithText("✎")[0].performClick()
        rule.warteAufText("Punkt bearbeiten", 20_000)
        rule.onNode(hasSetTextAction()).performTextReplacement("Tor Nordost")
        rule.onNodeWithText("Optional").performClick()
        rule.onNodeWithText("Flexibel").performClick()
        rule.onNodeWithText("Speichern").performClick()
        rule.warteAufText("Tor Nordost", 20_000)
        val v = state.rundgangPunkte.single { it.checkpointId == 5000 }
        // Tapping "Optional" and "Flexibel" makes the entry non-mandatory and flexible.
        assertEquals(listOf(false, true), listOf(v.mandatory, v.flexible))
        assertEquals("Tor Nordost", state.adminPunkte.single { it.id == 5000 }.name)

        // Moving the first row down swaps it with the second, giving the order 5001, 5000, 5002.
        rule.onAllNodesWithText("▼")[0].performClick()
        warteBis { state.rundgangPunkte.single { it.checkpointId == 5000 }.position == 2 }
        assertEquals(listOf(5001, 5000, 5002), state.rundgangPunkte.filter { it.patrolId == 50 }.sortedBy { it.position }.map { it.checkpointId })
        // Den Rundgang erneut wählen: er zeigt die gespeicherte Reihenfolge, der nächste Schritt baut darauf.
        rule.warteAufText("Nachtrunde Lager", 20_000)
        rule.onNodeWithText("Nachtrunde Lager").performClick()
        // The second row's up arrow moves 5000 back to position 1.
        rule.onAllNodesWithText("▲")[1].performClick()
        warteBis { state.rundgangPunkte.single { it.checkpointId == 5000 }.position == 1 }

        // Die Liste hält den verschobenen Punkt oben im Blick: der oberste Mülleimer gehört zu ihm.
        rule.warteAufText("Tor Nordost", 20_000)
        val knoepfe = rule.onAllNodesWithText("🗑").fetchSemanticsNodes()
        // Several trash buttons exist, so the one with the smallest top edge is chosen, which is
        // the row of the point just moved to the top.
        rule.onAllNodesWithText("🗑")[knoepfe.indices.minBy { knoepfe[it].boundsInRoot.top }].performClick()
        rule.warteAufText("\"Tor Nordost\" wird aus diesem Rundgang entfernt", 20_000)
        rule.onNodeWithText("Entfernen").performClick()
        warteBis { state.rundgangPunkte.none { it.checkpointId == 5000 } }
        // Removal only unlinks the point from the patrol; the checkpoint itself remains, and the
        // patrol list shrinks to two.
        assertTrue(state.adminPunkte.any { it.id == 5000 })
        rule.warteAufText("KONTROLLPUNKTE (2)")
    }

    /** Weist der Server das Speichern ab, steht sein Grund im Fehlerdialog (kein stilles Gelingen). */
    @Test
    fun abgewiesenesSpeichernZeigtDenGrund() {
        alsAdminZu("ADMIN", "Rundgang verwalten")
        rule.warteAufText("Rampe 3", 20_000)
        // 5001 is removed on the server behind the UI's back, so saving the second row (5001) is
        // rejected with the server's reason.
        synchronized(state) { state.rundgangPunkte.removeIf { it.checkpointId == 5001 } }
        rule.onAllNodesWithText("✎")[1].performClick()
        rule.onNodeWithText("Speichern").performClick()
        rule.warteAufText("Der Punkt gehört nicht zu diesem Rundgang.", 20_000)
        rule.onNodeWithText("Verstanden").performClick()
        // Antwortet der Server beim Neuladen mit einem Fehler, bleibt die Liste und der Fehler steht da.
        state.wartung = true
        try {
            rule.onAllNodesWithText("▼")[0].performClick()
            rule.warteAufText("Rundgänge konnten nicht geladen werden.", 20_000)
            rule.onNodeWithText("Nachtrunde Lager").assertExists()
        } finally {
            state.wartung = false
        }
    }

    // ----- Schichtplanung -----

    @Test
    fun wochenplanerZeigtWocheBesetzungUndBlaettert() {
        // Person 2 is assigned today and person 1 next week, so each week shows a different name.
        zuweisung(1, 1, 2, heute)
        zuweisung(2, 1, 1, heute.plusWeeks(1))
        alsAdminZu("SCHICHTPLANER")
        rule.warteAufText("Anna Admin", 20_000)
        // Sechs Tage der Woche ohne Einteilung zeigen "–" in der Besetzungsspur.
        assertEquals(6, rule.onAllNodesWithText("–").fetchSemanticsNodes().size)
        rule.onNodeWithContentDescription("Nächste Woche").performClick()
        rule.warteAufText("Max Wächter", 20_000)
        assertEquals(0, rule.onAllNodesWithText("Anna Admin").fetchSemanticsNodes().size)
        // Subtracting `dayOfWeek.value - 1` days gives Monday; for example, on a Thursday (4) it
        // goes back 3 days from next week's Thursday.
        val montag = heute.plusWeeks(1).minusDays(heute.dayOfWeek.value - 1L)
        // Paging forward must ask the server for the week starting on that Monday.
        assertEquals(montag.toString(), state.anfragen.last { it.pfad == "admin/schichtplanung" }.query["von"])
        rule.onNodeWithContentDescription("Vorige Woche").performClick()
        rule.warteAufText("Anna Admin", 20_000)
    }

    @Test
    fun schichtImPlanerBesetzenUndWiederFreigeben() {
        alsAdminZu("SCHICHTPLANER")
        rule.warteAufText("Frühdienst", 20_000)
        // The first "Einteilen" is for today's Frühdienst; picking Max must produce a server
        // assignment for shift 1, user 1 and today.
        rule.onAllNodesWithText("Einteilen")[0].performClick()
        rule.onNodeWithText("Max Wächter").performClick()
        warteBis { state.adminZuweisungen.any { it.shiftId == 1 && it.userId == 1 && it.date == heute.toString() } }
        rule.warteAufText("Max Wächter", 20_000)
        rule.onAllNodesWithText("Einteilen")[0].performClick()
        // A person already assigned is listed but cannot be picked a second time.
        rule.onNodeWithText("Max Wächter · bereits eingeteilt").assertIsNotEnabled()
        rule.onNodeWithText("Abbrechen").performClick()
        rule.onNodeWithContentDescription("Einteilung entfernen").performClick()
        // The list starts from the seed, so after removal it is expected to be empty.
        warteBis { state.adminZuweisungen.isEmpty() }
        warteBis { rule.onAllNodesWithText("Max Wächter").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun mehrereTageEinteilenUeberspringtVorhandeneUndEntfernt() {
        // Tomorrow is already assigned, so of the three selected days only two are new.
        zuweisung(7, 1, 1, heute.plusDays(1))
        alsAdminZu("ADMIN", "Mehrere Tage einteilen")
        rule.warteAufText("Frühdienst", 20_000)
        klick("Frühdienst")
        rule.onAllNodesWithText("Max Wächter")[0].performScrollTo().performClick()
        val tage = (1L..3L).map { heute.plusDays(it) }
        tage.forEach { t ->
            rule.onNode(hasText(t.dayOfMonth.toString()) and hasText(t.format(DateTimeFormatter.ofPattern("EE"))))
                .performScrollTo().performClick()
        }
        klick("EINTEILEN")
        rule.warteAufText("2 Tag(e) eingeteilt, 1 bereits vorhanden.")
        // The three days hold exactly one assignment each for Max on shift 1.
        assertEquals(tage.map { it.toString() }, state.adminZuweisungen.filter { it.userId == 1 && it.shiftId == 1 }.map { it.date }.sorted())
        rule.onNodeWithText("BEREITS EINGETEILT").performScrollTo()
        // The first entry under "BEREITS EINGETEILT" is tomorrow's assignment; removing it leaves
        // two, and none on that day.
        rule.onAllNodesWithContentDescription("Einteilung entfernen")[0].performScrollTo().performClick()
        warteBis { state.adminZuweisungen.size == 2 }
        assertFalse(state.adminZuweisungen.any { it.date == tage[0].toString() })
    }

    // ----- ohne Administratorrecht: 403 -----

    /** Max hat die Kacheln freigeschaltet, ist aber kein Administrator: jede Seite zeigt ihren 403-Text. */
    @Test
    fun nichtAdministratorBekommtDenHinweis() {
        synchronized(state) {
            // Max is replaced by a copy that keeps his id, name, email and password but passes
            // false and unlocks both the planner and admin tiles.
            val max = state.benutzer.removeAt(0)
            state.benutzer.add(0, StubBenutzer(max.id, max.name, max.email, max.password, false,
                StubAppZugriff(schichtplaner = true, admin = true)))
        }
        rule.anmelden()
        rule.warteAufText("Hallo, ", 20_000)
        hinScrollen("SCHICHTPLANER")
        rule.onNodeWithText("SCHICHTPLANER").performClick()
        rule.warteAufText("Nur Administratoren dürfen einteilen.", 20_000)
        rule.onNodeWithContentDescription("Zurück").performClick()
        hinScrollen("ADMIN")
        rule.onNodeWithText("ADMIN").performClick()
        // Each admin page loads on its own and must show its own 403 message rather than empty
        // content.
        for ((eintrag, text) in listOf(
            "Mehrere Tage einteilen" to "Nur für Administratoren.",
            "Kontrollpunkt ersetzen" to "Nur Administratoren dürfen Kontrollpunkte ändern.",
            "Kontrollpunkt hinzufügen" to "Nur Administratoren dürfen Kontrollpunkte anlegen.",
        )) {
            rule.warteAufText("ADMINISTRATION", 20_000)
            klick(eintrag)
            rule.warteAufText(text, 20_000)
            rule.onNodeWithContentDescription("Zurück").performClick()
        }
    }

    companion object {
        /**
         * One server serves the whole class; its state therefore carries over between tests unless
         * it is reset in `zuruecksetzen`.
         */
        @BeforeClass @JvmStatic fun start() { Testserver.starte() }
        @AfterClass @JvmStatic fun stop() { Testserver.stoppe() }
    }
}
