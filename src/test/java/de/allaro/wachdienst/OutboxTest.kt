/*
 * Robolectric tests of the offline outbox. Entries queued in localStore are sent by syncEngine to
 * Testserver in order; each one is retried, delivered, or moved to a rejected list with a reason.
 * Tests switch state.wartung so the server refuses requests, then run a sync directly, through a
 * faked network callback, or through SyncJobService. They inspect store.pending() and rejected()
 * together with the server's request log. Several tests cover logout with pending entries: the
 * leaving user's token is kept as a transfer token, which is later used, dropped on that user's
 * next login, or discarded after the server rejects it.
 */
package de.allaro.wachdienst

import android.app.job.JobParameters
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.allaro.wachdienst.data.sync.SyncJobService
import java.io.File
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    @get:Rule
    val rule = appRegel()

    private val app get() = ApplicationProvider.getApplicationContext<WachdienstApp>()
    private val state get() = Testserver.server.state
    private val store get() = app.localStore

    @Before
    fun zuruecksetzen() {
        // Server state lives for the whole class, so before each test the fields these tests
        // change are reset, including user 1's confirmed PSA and end time on every shift.
        state.wartung = false
        state.schichten.forEach { if (it.userId == 1) { it.psaBestaetigt = false; it.endedAt = null } }
    }

    /**
     * Each poll drains tasks queued on the main looper before checking the condition, so callbacks
     * posted there can run.
     */
    private fun warte(bedingung: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); bedingung() }

    private fun anmelden(email: String = "max@wachdienst.example", passwort: String = "geheim") {
        rule.anmelden(email, passwort)
        rule.warteAufText("Hallo, ")
    }

    /**
     * Queues a psa_check entry for shift schicht with a fixed timestamp, optionally with a file
     * path.
     */
    private fun psa(schicht: Int, datei: String? = null) =
        store.enqueue("psa_check", 0, """{"occurred_at":"2026-12-12T18:00:00+01:00"}""", datei, schicht)

    /**
     * The server's request log filtered to one path, kept in arrival order.
     */
    private fun anfragen(pfad: String) = state.anfragen.filter { it.pfad == pfad }

    @Test
    fun serverfehlerHaeltReihenfolgeNetzZurueckLiefertAus() {
        anmelden()
        val foto = File(app.filesDir, "photos/psa.jpg").apply { parentFile!!.mkdirs(); writeText("jpeg") }
        // In maintenance mode the server refuses requests, so the first sync cannot deliver.
        state.wartung = true
        psa(501, foto.path)
        store.enqueue("shift_end", 0, """{"ended_at":"2026-12-12T22:00:00+01:00"}""", targetId = 501)
        // sync returns false while entries remain.
        assertFalse(runBlocking { app.syncEngine.sync() })
        val offen = store.pending()
        assertEquals(listOf("psa_check", "shift_end"), offen.map { it.kind })
        // Only the head entry was tried (attempts 1 and 0), so the engine stops at the first
        // failure and keeps the queue order.
        assertEquals(listOf(1, 0), offen.map { it.attempts })
        // The photo is kept while its entry is pending and is deleted after delivery further down.
        assertTrue(foto.exists())
        // Das Netz meldet sich zurück: NetworkMonitor stößt den Sync an.
        state.wartung = false
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Calls onAvailable on every registered network callback with a fake Network, as if a
        // connection had come up.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        warte { store.pendingCount.value == 0 }
        assertFalse(foto.exists())
        val schicht = state.schichten.first { it.id == 501 }
        assertTrue(schicht.psaBestaetigt)
        assertEquals("2026-12-12T22:00:00+01:00", schicht.endedAt)
        // In the server log, the PSA request must come before the shift-end request.
        assertTrue(state.anfragen.indexOfLast { it.pfad == "schichten/501/psa" } <
            state.anfragen.indexOfLast { it.pfad == "schichten/501/beenden" })
    }

    @Test
    fun wiederholungGiltAlsZugestelltAbgewiesenesMitMeldung() {
        anmelden()
        // Presets the server so the queued entries conflict: shift 501 is already confirmed and
        // shift 502 has already ended.
        state.schichten.first { it.id == 501 }.psaBestaetigt = true
        state.schichten.first { it.id == 502 }.endedAt = "2026-12-12T14:00:00+01:00"
        psa(501)
        store.enqueue("vehicle_handover", 0,
            """{"type":"return","odometer_km":"48300","condition_ok":true}""", targetId = 2)
        store.enqueue("shift_end", 0, """{"ended_at":"2026-12-12T22:00:00+01:00"}""", targetId = 502)
        // sync reports success because nothing stays pending. The repeated PSA gets 409 and counts
        // as delivered, while the other two entries are rejected.
        assertTrue(runBlocking { app.syncEngine.sync() })
        assertEquals(409, anfragen("schichten/501/psa").last().status)
        assertEquals(0, store.pendingCount.value)
        // psa_check is missing from this map because its 409 did not make it a rejected entry.
        val abgelehnt = store.rejected().associate { it.kind to it.reason }
        assertEquals(mapOf(
            "shift_end" to "Die Schicht ist bereits beendet.",
            "vehicle_handover" to "Dieses Fahrzeug ist nicht übernommen.",
        ), abgelehnt)
    }

    @Test
    fun abgelehnterKontrollpunktHaeltRundenabschlussZurueck() {
        anmelden()
        store.enqueue("patrol_scan", 0,
            """{"checkpoint_id":1,"scanned_at":"2026-12-12T18:10:00+01:00","emergency":true,"emergency_reason":null}""",
            targetId = 999)
        store.enqueue("patrol_complete", 0, """{"ended_at":"2026-12-12T18:30:00+01:00"}""", targetId = 999)
        // The scan is sent once and leaves the queue. The round's completion is then rejected
        // locally without any request, with a reason that names the held-back checkpoint.
        runBlocking { app.syncEngine.sync() }
        assertEquals(0, store.pendingCount.value)
        assertEquals(1, anfragen("rundgaenge/999/scans").size)
        assertEquals(emptyList<Any>(), anfragen("rundgaenge/999/abschliessen"))
        val abschluss = store.rejected().first { it.kind == "patrol_complete" }
        // The reason is passed as the assertion message, so a failure shows the actual text.
        assertTrue(abschluss.reason, abschluss.reason.startsWith("Zurückgehalten: ein Kontrollpunkt dieser Runde"))
    }

    /** Max meldet sich ab, während der Server nicht annimmt; sein Eintrag und sein Token bleiben. */
    private fun maxMeldetSichMitOffenemEintragAb(): String {
        anmelden()
        val tokenMax = app.tokenStore.token!!
        state.wartung = true
        psa(501)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("LOGOUT"))
        rule.onNodeWithText("LOGOUT").performClick()
        // Before logging out, the dialog counts the unsent entries by kind.
        rule.warteAufText("Es wurden noch nicht alle Inhalte übertragen: 1 PSA-Kontrolle.")
        rule.onNodeWithText("Abmelden").performClick()
        rule.warteAufText("Anmelden")
        // After logout, the old token is kept as the transfer token for user 1 and stays valid on
        // the server.
        assertEquals(tokenMax, app.tokenStore.uebertragungsToken(1))
        assertTrue(tokenMax in state.tokens)
        // Maintenance is switched off so the caller's next sync can deliver.
        state.wartung = false
        return tokenMax
    }

    @Test
    fun uebergabeAnDenNaechstenMitarbeiter() {
        val tokenMax = maxMeldetSichMitOffenemEintragAb()
        anmelden("anna@wachdienst.example", "admin123")
        runBlocking { app.syncEngine.sync() }
        // The entry is sent with the previous user's kept token, not with the new login's token.
        // Afterwards the server no longer lists that token and the app has cleared it.
        assertEquals(tokenMax, anfragen("schichten/501/psa").last { it.status == 204 }.token)
        assertFalse(tokenMax in state.tokens)
        assertNull(app.tokenStore.uebertragungsToken(1))
        assertEquals(0, store.pendingCount.value)
    }

    @Test
    fun neueAnmeldungDesselbenVerwirftAufbewahrtesToken() {
        val tokenAlt = maxMeldetSichMitOffenemEintragAb()
        anmelden()
        // Logging in again as the same user drops the kept token at once, before any sync, and the
        // server no longer lists it.
        assertNull(app.tokenStore.uebertragungsToken(1))
        assertFalse(tokenAlt in state.tokens)
        runBlocking { app.syncEngine.sync() }
        // The pending entry then goes out with the new login's token.
        assertEquals(app.tokenStore.token, anfragen("schichten/501/psa").last { it.status == 204 }.token)
        assertEquals(0, store.pendingCount.value)
    }

    @Test
    fun abgelaufenerAufbewahrterZugangWartetAufNeueAnmeldung() {
        anmelden("anna@wachdienst.example", "admin123")
        // So hinterlässt Abmeldung einen Benutzer mit offenen Einträgen; sein Token ist inzwischen ungültig.
        app.tokenStore.uebertragungsTokenAufbewahren(1, "abgelaufen", "Max Wächter")
        store.put("outbox:name_1", "Max Wächter")
        val vorher = anfragen("schichten/501/psa").size
        // The supplier returns 1 only while enqueuing, so the entry belongs to user 1. It is then
        // restored to follow whoever is logged in.
        store.besitzerLieferant = { 1 }
        psa(501)
        store.besitzerLieferant = { app.tokenStore.userId }
        runBlocking { app.syncEngine.sync() }
        // The kept token is refused with 401 and is then dropped locally.
        assertEquals(401, anfragen("schichten/501/psa").last().status)
        assertNull(app.tokenStore.uebertragungsToken(1))
        // Der nächste Lauf (20-s-Takt) sendet nicht mehr, sondern nennt, auf wen gewartet wird.
        runBlocking { app.syncEngine.sync() }
        assertEquals(vorher + 1, anfragen("schichten/501/psa").size)
        // wartendAuf carries the name stored under outbox:name_1.
        assertEquals("Max Wächter", app.syncEngine.wartendAuf.value)
        rule.warteAufText("Einträge von Max Wächter warten")
        assertEquals(1, store.pendingCount.value)
        // Annas eigene Anmeldung bleibt.
        assertTrue(app.tokenStore.token in state.tokens)
    }

    @Test
    fun abgewiesenesEigenesTokenFuehrtZurAnmeldung() {
        anmelden()
        // Removing the current token on the server makes the next request fail for the logged-in
        // user's own entry.
        state.tokens.remove(app.tokenStore.token)
        psa(501)
        runBlocking { app.syncEngine.sync() }
        rule.warteAufText("Anmelden")
        assertNull(app.tokenStore.token)
        // The login screen appears and the token is cleared, but the entry and its owner name stay
        // so they can be sent after a later login.
        assertEquals("Max Wächter", store.get("outbox:name_1"))
        assertEquals(1, store.pendingCount.value)
    }

    @Test
    fun jobDienstSynchronisiert() {
        anmelden()
        psa(501)
        // JobParameters has no public constructor. The test takes the constructor with the most
        // parameters, fills every int with one fixed value, every boolean with false and every
        // other parameter with null.
        val k = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        val params = k.newInstance(*k.parameterTypes.map {
            when (it) { Int::class.javaPrimitiveType -> 4711; Boolean::class.javaPrimitiveType -> false; else -> null }
        }.toTypedArray()) as JobParameters
        val dienst = Robolectric.buildService(SyncJobService::class.java).create().get()
        // onStartJob returning true means the work goes on in the background. The test then waits
        // for jobFinished and checks that no reschedule was requested.
        assertTrue(dienst.onStartJob(params))
        warte { shadowOf(dienst).isJobFinished }
        assertFalse(shadowOf(dienst).isRescheduleNeeded)
        assertTrue(state.schichten.first { it.id == 501 }.psaBestaetigt)
        assertEquals(0, store.pendingCount.value)
    }

    companion object {
        @BeforeClass @JvmStatic fun start() { Testserver.starte() }
        @AfterClass @JvmStatic fun stop() { Testserver.stoppe() }
    }
}
