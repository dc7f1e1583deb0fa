/*
 * UI tests of the dashboard against an in-process test server, run under Robolectric. Each test
 * seeds the server's shared state, logs in or plants a login, and drives the screen through the
 * rule's wait helpers. It then checks both the server state and the app's token and local stores.
 * The server runs once per class through the companion's hooks. zuruecksetzen undoes the state
 * that earlier tests leave behind, so update offers and work-time notices don't carry over between
 * tests.
 */
package de.allaro.wachdienst

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.allaro.wachdienst.data.model.AppAccess
import de.allaro.wachdienst.stub.StubAppFassung
import de.allaro.wachdienst.stub.StubArbeitszeitHinweis
import de.allaro.wachdienst.stub.StubZeiteintrag
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * The rule drives the Compose UI and the activity, and also provides the anmelden and
     * warteAufText helpers used below.
     */
    @get:Rule
    val rule = appRegel()

    /**
     * A getter, not a stored value, so each access reads the application of the running
     * Robolectric environment.
     */
    private val app get() = ApplicationProvider.getApplicationContext<WachdienstApp>()
    /**
     * Re-read on every access rather than captured once, so a server restarted by the class hooks
     * is seen.
     */
    private val state get() = Testserver.server.state

    @Before
    fun zuruecksetzen() {
        state.arbeitszeitHinweise.clear()
        // Keeps only versions up to the installed VERSION_CODE, so the offer for code 98 added by
        // the update tests doesn't appear in later tests.
        state.appFassungen.removeIf { it.versionCode > BuildConfig.VERSION_CODE }
        // Every test starts without install permission; tests that need the installer grant it
        // themselves.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    /** Wartet auf [bedingung]; der Hauptthread arbeitet derweil weiter (Fortsetzungen auf Main). */
    private fun warte(bedingung: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); bedingung() }

    /**
     * Counterpart to warteAufText: polls up to 10 s until no node contains text, even as a
     * substring.
     */
    private fun weg(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    @Test
    fun kachelnFolgenDerFreigabeVomServer() {
        // Gespeicherte Anmeldung mit veraltetem Stand (Admin frei, Radio gesperrt); me() gilt.
        val sitzung = synchronized(state) { state.anmelden(state.benutzer(1)!!, "Testgerät", null, null) }
        // The token store is filled directly instead of logging in through the UI, which imitates
        // a login saved from an earlier run.
        app.tokenStore.token = sitzung.token
        app.tokenStore.userId = 1
        app.tokenStore.userName = "Max"
        // Deliberately stale access with admin on and radio off; the assertions below expect the
        // server's answer to win.
        app.tokenStore.appAccess = AppAccess(admin = true, radio = false)
        // The rule's activity is closed and a fresh MainActivity launched, so the app starts with
        // the planted login already in the store.
        rule.activityRule.scenario.close()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        rule.warteAufText("Max Wächter")
        rule.warteAufText("RADIO / FUNK")
        rule.onNodeWithText("ADMIN").assertDoesNotExist()
        rule.onNodeWithText("SCHICHTPLANER").assertDoesNotExist()
        // The refreshed access is written back to the store, not only shown on screen.
        assertTrue(app.tokenStore.appAccess.radio)
        rule.onNodeWithText("REVIER").performClick()
        rule.warteAufText("Revier Nacht")
        // The greeting disappearing shows that the REVIER tile navigated away from the dashboard.
        weg("Hallo, ")
    }

    @Test
    fun arbeitszeitHinweiseNacheinanderBestaetigenDannAbmelden() {
        // Two notices for user 1, and a third at 78 for user 2 that must never show; only the
        // second carries abmelden = true.
        val erster = StubArbeitszeitHinweis(1, 1, "2026-12-12T06:00:00+01:00", "2026-12-12T16:00:00+01:00",
            "Deine Arbeitszeit wurde nach 10 Stunden beendet.")
        val zweiter = StubArbeitszeitHinweis(2, 1, "2026-12-11T06:00:00+01:00", "2026-12-11T17:00:00+01:00",
            "Auch gestern wurde sie automatisch beendet.", abmelden = true)
        state.arbeitszeitHinweise += listOf(erster, zweiter, StubArbeitszeitHinweis(3, 2, text = "Für Anna"))
        rule.anmelden()
        rule.warteAufText("nach 10 Stunden beendet")
        // Kept so the test can later check that the server dropped this token.
        val token = app.tokenStore.token
        // The logout hint is expected while the first notice is open, although only the second one
        // asks for logout.
        rule.onNodeWithText("Du wirst jetzt abgemeldet", substring = true).assertExists()
        rule.onNodeWithText("Verstanden").performClick()
        rule.warteAufText("Auch gestern")
        // Confirming marks only the notice on screen as read on the server; the second stays
        // unread until it is confirmed itself.
        assertTrue(erster.gelesen)
        assertFalse(zweiter.gelesen)
        rule.onNodeWithText("Verstanden").performClick()
        // Confirming the last notice logs out: the local token becomes null and the login screen
        // returns.
        warte { app.tokenStore.token == null }
        rule.warteAufText("Anmelden")
        assertTrue(zweiter.gelesen)
        assertFalse(token in state.tokens)
    }

    @Test
    fun neuereFassungLadenUndInstallieren() {
        // Version code 98 named 0.9.69 with a 200,000-byte file; the banner text at 98 expects the
        // installed build to be 0.9.68.
        state.appFassungen += StubAppFassung(98, "0.9.69", "Neue Rundgangsansicht.", 200_000)
        rule.anmelden()
        rule.warteAufText("Version 0.9.69 steht bereit (installiert: 0.9.68).")
        rule.onNodeWithText("Neue Rundgangsansicht.", substring = true).assertExists()
        // Ohne Freigabe zum Installieren erst die Einstellung.
        rule.onNodeWithText("Aktualisieren").performClick()
        rule.warteAufText("Installation erlauben")
        rule.onNodeWithText("Einstellung öffnen").performClick()
        // Without install permission, the first tap opens the unknown-sources settings instead of
        // downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // With permission granted on the shadow package manager, the second tap goes on to
        // download and install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Aktualisieren").performClick()
        // The installer intent is only queued after the download, so the test polls until an
        // activity start appears.
        warte { shadowOf(app).peekNextStartedActivity() != null }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is handed over as a content URI through the app's file provider, under updates/
        // and named after the version code.
        assertEquals("content://de.allaro.wachdienst.fileprovider/updates/wachdienst-98.apk", installer.data.toString())
        val apk = File(app.cacheDir, "updates/wachdienst-98.apk")
        // The full 200,000 bytes and the server's first line for this version must be in the
        // cached file.
        assertEquals(200_000L, apk.length())
        assertEquals("APK 0.9.69", apk.readText(Charsets.ISO_8859_1).lineSequence().first())
        // Handing off to the installer dismisses the update banner.
        weg("Neue Version")
    }

    @Test
    fun fehlgeschlagenerDownloadMeldetSichUndSpaeterBlendetAus() {
        state.appFassungen += StubAppFassung(98, "0.9.69", null, 1000)
        rule.anmelden()
        rule.warteAufText("Version 0.9.69 steht bereit")
        // Die Datei verschwindet vom Server, bevor geladen wird.
        state.appFassungen.removeIf { it.versionCode == 98 }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Aktualisieren").performClick()
        rule.warteAufText("Die Datei konnte nicht geladen werden.")
        // A failed download must not start the installer.
        assertNull(shadowOf(app).peekNextStartedActivity())
        rule.onNodeWithText("Verstanden").performClick()
        // After the error is acknowledged, the offer is shown again.
        rule.warteAufText("Version 0.9.69 steht bereit")
        rule.onNodeWithText("Später").performClick()
        weg("Neue Version")
        // Später hides only the banner; the dashboard stays.
        rule.onNodeWithText("Hallo, ").assertExists()
    }

    @Test
    fun warteschlangeZeigenUebertragenUndErneutSenden() {
        rule.anmelden()
        rule.warteAufText("Hallo, ")
        // With the server in maintenance, the entry is expected to stay queued, so the pending
        // count appears on the dashboard.
        state.wartung = true
        // A PSA check for shift 999, which the server answers with "Schicht nicht gefunden."
        app.localStore.enqueue("psa_check", 0, """{"occurred_at":"2026-12-12T18:00:00+01:00"}""", targetId = 999)
        rule.warteAufText("1 Eintrag wird übertragen")
        rule.onNodeWithText("1 Eintrag wird übertragen").performClick()
        rule.warteAufText("1. PSA-Kontrolle")
        rule.onNodeWithText("Dienst #999", substring = true).assertExists()
        state.wartung = false
        rule.onNodeWithText("Jetzt übertragen").performClick()
        rule.warteAufText("Vom Server abgelehnt")
        rule.warteAufText("Schicht nicht gefunden.")
        rule.warteAufText("1 Vorgang wurde abgewiesen")
        // A rejected entry leaves the queue, so the pending count falls to 0 while the entry is
        // held as rejected.
        assertEquals(0, app.localStore.pendingCount.value)
        rule.onNodeWithText("Erneut senden").performClick()
        // Erneut senden moves the rejected entry back into the queue; the list of rejected entries
        // is empty again and the target id 999 is kept.
        warte { app.localStore.pendingCount.value == 1 }
        assertEquals(emptyList<Any>(), app.localStore.rejected())
        assertEquals(999, app.localStore.pending().single().targetId)
    }

    @Test
    fun abmeldenBeendetSchichtUndArbeitszeit() {
        // An open work-time entry for user 1 with no end time yet.
        val zeit = StubZeiteintrag(id = 90, userId = 1, date = "2026-12-12", startedAt = "2026-12-12T17:55:00+01:00")
        state.zeiten += zeit
        rule.anmelden()
        rule.warteAufText("Hallo, ")
        val token = app.tokenStore.token
        // Shift assignment 501 is marked as running locally, so logout has to end it.
        app.tokenStore.activeShiftAssignmentId = 501
        rule.onNodeWithText("LOGOUT").performClick()
        // The logout dialog reports that the queue is empty and warns that the shift is still
        // running.
        rule.warteAufText("Alle Einträge sind übertragen.")
        rule.onNodeWithText("Deine Schicht läuft noch", substring = true).assertExists()
        rule.onNodeWithText("Abmelden").performClick()
        warte { app.tokenStore.token == null }
        rule.warteAufText("Anmelden")
        val schicht = state.schichten.first { it.id == 501 }
        // Shift 501 and the work-time entry must both be ended, with the same non-null timestamp.
        assertTrue(schicht.endedAt != null && schicht.endedAt == zeit.endedAt)
        assertFalse(token in state.tokens)
        assertNull(app.tokenStore.activeShiftAssignmentId)
        // Leerer Backstack: Zurück verlässt die App.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(rule.activity.isFinishing)
    }

    companion object {
        /**
         * One server for all tests of the class: started before the first test and stopped after
         * the last.
         */
        @BeforeClass @JvmStatic fun start() { Testserver.starte() }
        @AfterClass @JvmStatic fun stop() { Testserver.stoppe() }
    }
}
