/*
 * Robolectric UI tests of the login screen. They cover password login, input and credential
 * errors, NFC badge login, and the hint about queued entries that have not been sent yet. Each
 * test drives the Compose tree through the rule from appRegel, then checks the screen together
 * with the shared Testserver state and the app's tokenStore. The badge tests close the rule's
 * activity and relaunch MainActivity with an NDEF_DISCOVERED intent, so the badge text arrives
 * through the launch intent and not through a UI action. The companion object starts the server
 * once before the class runs and stops it afterwards.
 */
package de.allaro.wachdienst

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.allaro.wachdienst.data.NfcTagBus
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val rule = appRegel()

    /**
     * The getter looks up the application context on every access, so each test reads the
     * application instance Robolectric created for it.
     */
    private val app get() = ApplicationProvider.getApplicationContext<WachdienstApp>()

    @Test
    fun passwortAnmeldungFuehrtZumDashboard() {
        rule.anmelden()
        rule.warteAufText("Hallo, ")
        rule.onNodeWithText("Max Wächter").assertExists()
        // On the server, the token saved on the device must map to user id 1, so the app stored
        // exactly the token that was issued at login.
        assertEquals(1, Testserver.server.state.tokens[app.tokenStore.token]?.benutzerId)
        assertEquals("Max Wächter", app.tokenStore.userName)
        assertTrue(app.tokenStore.appAccess.intervention)
    }

    @Test
    fun leereFelderUndFalschesPasswortZeigenFehler() {
        rule.warteAufText("Anmelden")
        rule.onNodeWithText("Anmelden").performClick()
        rule.warteAufText("Bitte Benutzername und Passwort eingeben.")
        // The test expects the NFC-unavailable hint to appear next to the validation error under
        // Robolectric.
        rule.onNodeWithText("NFC ist auf diesem Gerät nicht verfügbar oder ausgeschaltet.").assertExists()
        rule.anmelden(passwort = "falsch")
        rule.warteAufText("Die Zugangsdaten sind ungültig.")
        // A rejected password must leave no token behind.
        assertNull(app.tokenStore.token)
    }

    /** Ein Ausweis-Tag startet die App; sein NDEF-Text geht über NfcTagBus an die Anmeldung. */
    private fun ausweisScannen(text: String): ActivityScenario<MainActivity> {
        // The rule's activity is closed first, so the relaunched MainActivity is the one that
        // handles the badge intent when it is created.
        rule.activityRule.scenario.close()
        return ActivityScenario.launch(ausweis(text))
    }

    /**
     * Builds the intent the system delivers for a discovered NDEF tag: one text record tagged "de"
     * and a fixed tag id, addressed to MainActivity with setClass.
     */
    private fun ausweis(text: String) = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app, MainActivity::class.java)
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createTextRecord("de", text))))
        .putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x04, 0x3A, 0x7F))

    @Test
    fun ausweisMitKennungMeldetAn() {
        val laufend = ausweisScannen("AUSWEIS-ANNA-0002")
        rule.warteAufText("Anna Admin")
        assertTrue(app.tokenStore.isAdministrator)
        // Angemeldet bleibt eine Karte ungelesen liegen: nach der Abmeldung meldete sie sonst an.
        laufend.onActivity { ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ClassParameter.from(Intent::class.java, ausweis("AUSWEIS-MAX-0001"))) }
        // onNewIntent is protected in Activity, which is why it is called through reflection. A
        // null bus value proves that the second card's text was not kept for a later login.
        assertNull(NfcTagBus.lastNdefText.value)
    }

    @Test
    fun ausweisMitZugangsdatenUnterPasswortMeldetAn() {
        // Badge text can also carry JSON credentials, and these take the password login path.
        ausweisScannen("""{"email": "max@wachdienst.example", "passwort": "geheim"}""")
        rule.warteAufText("Max Wächter")
    }

    @Test
    fun unbekannterAusweisWirdAbgewiesen() {
        ausweisScannen("FREMDKARTE-9")
        rule.warteAufText("Dieser Ausweis ist nicht gültig.")
        // An unknown badge text must not produce a token.
        assertNull(app.tokenStore.token)
    }

    @Test
    fun hinweisAufNichtUebertrageneDaten() {
        // The owner supplier returns 7, so the queued entry belongs to user 7, and outbox:name_7
        // supplies the name that the hint on the login screen shows.
        app.localStore.besitzerLieferant = { 7 }
        app.localStore.enqueue("psa_check", 0, "{}", targetId = 3)
        app.localStore.put("outbox:name_7", "Erika Streife")
        // The sync runs with nobody logged in, so the entry stays queued and the screen reports
        // whose login it waits for.
        runBlocking { app.syncEngine.sync() }
        rule.warteAufText("Noch nicht übertragen")
        rule.warteAufText("wartet auf die Anmeldung von Erika Streife")
    }

    companion object {
        @BeforeClass @JvmStatic fun start() { Testserver.starte() }
        @AfterClass @JvmStatic fun stop() { Testserver.stoppe() }
    }
}
