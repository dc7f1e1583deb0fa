/*
 * Robolectric UI tests for the inbox, the team chat and the appointment list, all run against the
 * shared Testserver. oeffne logs in, scrolls the dashboard to a tile and opens it. Tests then
 * change server data inside synchronized(state) blocks and wait for the app's polling by advancing
 * the main looper with simulated time. Assertions cover rendered text and also what the server
 * recorded: readers who acknowledged a message, request queries, stored message bodies and photo
 * sizes.
 */
package de.allaro.wachdienst

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.allaro.wachdienst.stub.StubTeamNachricht
import de.allaro.wachdienst.stub.StubTermin
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.time.OffsetDateTime
import javax.imageio.ImageIO
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NachrichtenTest {
    @get:Rule
    val rule = appRegel()

    private val app get() = ApplicationProvider.getApplicationContext<WachdienstApp>()
    /**
     * Re-read on every access, so each use sees the current state object of the running server.
     */
    private val state get() = Testserver.server.state

    private fun oeffne(kachel: String, email: String = "max@wachdienst.example", passwort: String = "geheim") {
        rule.anmelden(email, passwort)
        rule.warteAufText("Hallo, ")
        // Dashboard tiles can lie off screen. onNode expects exactly one scrollable node, which is
        // scrolled until the tile exists and can be clicked.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(kachel))
        rule.onNodeWithText(kachel).performClick()
    }

    /** Lässt die Uhr laufen, bis die Abfrage alle fünf Sekunden [text] gebracht hat. */
    private fun nachAbfrage(text: String) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Max hat genau ein Team: der Verlauf öffnet sich ohne Liste. */
    private fun oeffneMaxChat() {
        oeffne("NACHRICHTEN")
        rule.warteAufText("Team Nord")
        rule.onNodeWithText("Team-Verlauf").performClick()
        // A message from the seeded history proves the chat has loaded.
        rule.warteAufText("Danke, ist abgeholt.")
    }

    @Test
    fun posteingangZeigtMitteilungenUndBestaetigt() {
        oeffne("NACHRICHTEN")
        rule.warteAufText("Neue Dienstanweisung Torkontrolle")
        rule.warteAufText("Team Nord")
        rule.onNodeWithText("Einsatzleitung Nord · 30.11. 08:15").assertExists()
        rule.onNodeWithText("Ab Montag werden alle Lieferfahrzeuge am Tor 2 kontrolliert.").assertExists()
        rule.onNodeWithText("PERSÖNLICH").assertExists()
        rule.onNodeWithText("Gelesen bestätigen").performClick()
        rule.warteAufText("✓ Gelesen bestätigt")
        // After the confirmation, the server must list exactly the logged-in user, id 1, as a
        // reader of message 1.
        assertEquals(listOf(1), state.mitteilungen.first { it.id == 1 }.gelesenVon)
    }

    @Test
    fun teamListeOeffnetGewaehltenVerlauf() {
        oeffne("NACHRICHTEN", "anna@wachdienst.example", "admin123")
        // This account belongs to two teams, so a team list appears instead of a chat opening
        // directly.
        rule.warteAufText("2 Teams: Nord, Leitstelle")
        rule.onNodeWithText("Team-Verlauf").performClick()
        rule.warteAufText("Leitstelle")
        rule.onNodeWithText("Mitglieder: 2").assertExists()
        // The list entry for Leitstelle shows its member count and a placeholder for no messages;
        // selecting Nord then opens that history.
        rule.onNodeWithText("Noch keine Nachricht").assertExists()
        rule.onNodeWithText("Nord").performClick()
        rule.warteAufText("Schlüssel für Halle 3 liegt am Empfang.")
        rule.onNodeWithText("NORD").assertExists()
    }

    @Test
    fun einzigesTeamOeffnetDirektUndZurueckFuehrtZumPosteingang() {
        oeffneMaxChat()
        // Back from a chat that opened directly leads to the inbox, because no team list sits in
        // between.
        rule.onNodeWithContentDescription("Zurück").performClick()
        rule.warteAufText("MITTEILUNGEN")
    }

    @Test
    fun verlaufHoltNeueBeitraegeUndSendetTextMitFoto() {
        oeffneMaxChat()
        synchronized(state) {
            // Adds a new post on the server, which the app only sees through its next poll.
            state.teamNachrichten += StubTeamNachricht(3, 1, 2, "Tor 2 ist wieder offen.", "2026-12-02T07:00:00+01:00")
        }
        nachAbfrage("Tor 2 ist wieder offen.")
        // The last GET for the chat must carry nach=2, so polling asks only for posts newer than
        // that value and does not reload the whole history.
        assertEquals("2", state.anfragen.last { it.pfad == "teams/1/nachrichten" && it.methode == "GET" }.query["nach"])

        rule.onNodeWithContentDescription("Foto aufnehmen").performClick()
        // Robolectric records the camera intent instead of running it. The last path segment of
        // its EXTRA_OUTPUT uri names the file under filesDir/photos where the app expects the
        // picture.
        val aufnahme = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, aufnahme.action)
        val ziel = File(app.filesDir, "photos/" + aufnahme.getParcelableExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!.lastPathSegment)
        // The test writes a 2400×1800 JPEG to that file, then reports RESULT_OK the way a camera
        // app would.
        ImageIO.write(BufferedImage(2400, 1800, BufferedImage.TYPE_INT_RGB), "jpg", ziel)
        shadowOf(rule.activity).receiveResult(aufnahme, Activity.RESULT_OK, Intent())
        rule.warteAufText("Foto angehängt")
        rule.onNode(hasSetTextAction()).performTextInput("Foto vom Tor")
        rule.onNodeWithContentDescription("Senden").performClick()
        // Nach dem Senden ist die Eingabe leer; der Text steht dann im Verlauf.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Foto angehängt").fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasSetTextAction() and hasText("Foto vom Tor")).assertDoesNotExist()
        rule.warteAufText("Foto vom Tor")
        // single also fails if the same body was stored twice.
        val gesendet = state.teamNachrichten.single { it.body == "Foto vom Tor" }
        assertEquals(1, gesendet.userId)
        val bild = ImageIO.read(gesendet.foto!!.inputStream())
        // The longer side, 2400 px, must arrive scaled down to 1280 px; the shorter side is not
        // checked.
        assertEquals(1280, maxOf(bild.width, bild.height))
        // Das Foto kommt mit dem Token vom API-Host zurück.
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Foto")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun nichtMitgliedBekommtKeinenZugriffUndBehaeltEingabe() {
        oeffneMaxChat()
        val nord = state.teams.first { it.id == 1 }
        // Removing user 1 from Nord's members makes the server refuse access. The finally block
        // puts the id back at index 0, because later tests share this server state.
        synchronized(state) { nord.mitglieder.remove(1) }
        try {
            nachAbfrage("Kein Zugriff auf diesen Verlauf.")
            rule.onNode(hasSetTextAction()).performTextInput("Noch da?")
            rule.onNodeWithContentDescription("Senden").performClick()
            // Each check lets Compose settle first, then reads the server's last POST. A 403 there
            // shows the send reached the server and was refused.
            rule.waitUntil(10_000) { rule.waitForIdle(); state.anfragen.lastOrNull { it.methode == "POST" }?.status == 403 }
        } finally { synchronized(state) { nord.mitglieder.add(0, 1) } }
        // After the refusal, the typed text must still be in the input field.
        rule.onNode(hasSetTextAction()).assertTextContains("Noch da?")
        assertTrue(state.teamNachrichten.none { it.body == "Noch da?" })
        assertEquals(403, state.anfragen.last { it.methode == "POST" }.status)
    }

    @Test
    fun termineNachTagenGruppiert() {
        // Truncating to the full hour makes the seeded times render as exact hours, for example
        // 14:00.
        val jetzt = OffsetDateTime.now().withMinute(0).withSecond(0).withNano(0)
        synchronized(state) {
            state.termine += StubTermin(10, "dienst", "Dienst", "Objektbegehung", "Mit Kunde", "Lager Süd",
                jetzt.withHour(14).toString(), jetzt.withHour(15).toString())
            // The all-day entry starts at midnight tomorrow and has no end time.
            state.termine += StubTermin(11, "betrieb", "Betrieb", "Inventur", null, null,
                jetzt.plusDays(1).withHour(0).toString(), null, ganztaegig = true)
        }
        oeffne("TERMINE")
        rule.warteAufText("HEUTE")
        rule.onNodeWithText("14:00 – 15:00 · Dienst").assertExists()
        rule.onNodeWithText("Lager Süd").assertExists()
        rule.onNodeWithText("Mit Kunde").assertExists()
        rule.onNodeWithText("MORGEN").assertExists()
        rule.onNodeWithText("ganztägig · Betrieb").assertExists()
        // A seeded appointment further ahead lies below the visible area, so the list is scrolled
        // to it before its date heading is checked.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Erste-Hilfe-Auffrischung"))
        rule.onNodeWithText("DONNERSTAG, 14.01.2027").assertExists()
        rule.onNodeWithText("09:00 – 12:30 · Schulung").assertExists()
    }

    companion object {
        @BeforeClass @JvmStatic fun start() { Testserver.starte() }
        @AfterClass @JvmStatic fun stop() { Testserver.stoppe() }
    }
}
