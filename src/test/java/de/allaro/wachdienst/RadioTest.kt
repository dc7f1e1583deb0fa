/*
 * Robolectric UI tests of the radio screen and its RadioDienst playback service. Robolectric only
 * records started services, so zustellen takes the last recorded intent and delivers it to one
 * ServiceController kept in dienst, creating a fresh service only after the previous one stopped
 * itself. Before each station click, senderWaehlen fixes how ShadowMediaPlayer answers that stream
 * URL: media info with a preparation delay, or an IOException. Tests check screen text, foreground
 * and posted notifications, audio focus and RadioDienst.aktuell.
 */
package de.allaro.wachdienst

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import de.allaro.wachdienst.data.radio.RadioDienst
import java.io.IOException
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    @get:Rule
    val rule = appRegel()

    private val app get() = ApplicationProvider.getApplicationContext<WachdienstApp>()
    /**
     * Reused across deliveries so that successive intents reach the same service instance; null
     * means no service is running.
     */
    private var dienst: ServiceController<RadioDienst>? = null

    private fun oeffneRadio() {
        rule.anmelden()
        rule.warteAufText("Hallo, ")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("RADIO / FUNK"))
        rule.onNodeWithText("RADIO / FUNK").performClick()
        rule.warteAufText("Welle Nord")
    }

    /** Stellt dem Dienst zu, was die App zuletzt gestartet hat (Robolectric startet Dienste nicht selbst). */
    private fun zustellen(): RadioDienst {
        val intent = shadowOf(app).nextStartedService
        assertEquals(RadioDienst::class.java.name, intent.component?.className)
        // Delivers the intent as one start command with flags 0 and start id 1, building a new
        // controller only when none is kept.
        val laufend = (dienst ?: Robolectric.buildService(RadioDienst::class.java).create()).withIntent(intent).startCommand(0, 1)
        // Lets Compose process the state changes the command caused.
        rule.waitForIdle()
        val radio = laufend.get()
        // Wie das System: ein Dienst, der sich beendet hat, wird zerstört.
        dienst = if (shadowOf(radio).isStoppedBySelf) laufend.destroy().let { null } else laufend
        return radio
    }

    private fun senderWaehlen(name: String, url: String, fehler: IOException? = null, verbindetMs: Int = 0): RadioDienst {
        val quelle = DataSource.toDataSource(url)
        // Duration 600000 ms and a preparation delay of verbindetMs. The shadow player reports
        // prepared only after simulated time has passed that delay.
        if (fehler == null) ShadowMediaPlayer.addMediaInfo(quelle, ShadowMediaPlayer.MediaInfo(600_000, verbindetMs))
        else ShadowMediaPlayer.addException(quelle, fehler)
        rule.onNodeWithText(name).performClick()
        return zustellen()
    }

    @Test
    fun senderNachGruppen() {
        oeffneRadio()
        rule.onNodeWithText("REGIONAL").assertExists()
        rule.onNodeWithText("Hafenfunk").assertExists()
        rule.onNodeWithText("NACHRICHTEN").assertExists()
        rule.onNodeWithText("Info 24").assertExists()
        rule.onNodeWithText("Kein Sender aktiv").assertExists()
    }

    @Test
    fun abspielenUndStoppenUeberBildschirmUndBenachrichtigung() {
        oeffneRadio()
        val radio = senderWaehlen("Welle Nord", "https://radio.example/welle-nord.mp3", verbindetMs = 2000)
        rule.warteAufText("Verbindet …")
        // The screen shows an ellipsis character, while the foreground notification uses three
        // periods.
        assertEquals("Verbindet ...", shadowOf(shadowOf(radio).lastForegroundNotification).contentText)
        // Advancing 2 s matches verbindetMs of 2000, so preparation completes and the playing
        // state appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.warteAufText("Läuft")
        assertEquals("https://radio.example/welle-nord.mp3", RadioDienst.aktuell.value?.url)
        val vordergrund = shadowOf(radio).lastForegroundNotification
        assertEquals("Welle Nord", shadowOf(vordergrund).contentTitle)
        val nm = app.getSystemService(NotificationManager::class.java)
        // single requires exactly one posted notification.
        assertEquals("Wird abgespielt", shadowOf(shadowOf(nm).allNotifications.single()).contentText)
        val fokus = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, fokus.durationHint)

        rule.onNodeWithText("Stopp").performClick()
        // The stop click starts the service with a new intent, which has to be delivered by hand.
        zustellen()
        rule.warteAufText("Kein Sender aktiv")
        assertTrue(shadowOf(radio).isStoppedBySelf)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        // Erneut starten, dann über "Beenden" in der Benachrichtigung.
        val zweiter = senderWaehlen("Hafenfunk", "https://radio.example/hafenfunk.mp3")
        rule.warteAufText("Läuft")
        val beenden = shadowOf(zweiter).lastForegroundNotification.actions.single { it.title == "Beenden" }
        // The Beenden action's PendingIntent is unwrapped to its saved intent and started the way
        // the system would start it.
        app.startService(shadowOf(beenden.actionIntent).savedIntent)
        zustellen()
        rule.warteAufText("Kein Sender aktiv")
        assertTrue(shadowOf(zweiter).isStoppedBySelf)
        // After the end, no station is current.
        assertNull(RadioDienst.aktuell.value)
    }

    @Test
    fun fehlerhafterSenderUndBelegterTon() {
        oeffneRadio()
        senderWaehlen("Hafenfunk", "https://radio.example/hafenfunk.mp3", IOException("nicht erreichbar"))
        rule.warteAufText("Sender nicht erreichbar.")
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Sender nicht erreichbar.").assertDoesNotExist()
        rule.onNodeWithText("Kein Sender aktiv").assertExists()

        // The next audio focus request fails, so the service has to give up and stop itself.
        shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        val radio = senderWaehlen("Info 24", "https://radio.example/info24.aac")
        rule.warteAufText("Der Ton ist gerade belegt")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Kein Sender aktiv").assertExists()
        // Being refused the sound must also stop the service, not only show the message.
        assertTrue(shadowOf(radio).isStoppedBySelf)
    }

    companion object {
        @BeforeClass @JvmStatic fun start() { Testserver.starte() }
        @AfterClass @JvmStatic fun stop() { Testserver.stoppe() }
    }
}
