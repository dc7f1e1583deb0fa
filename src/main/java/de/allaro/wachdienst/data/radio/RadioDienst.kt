package de.allaro.wachdienst.data.radio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.IBinder
import androidx.core.app.NotificationCompat
import de.allaro.wachdienst.MainActivity
import de.allaro.wachdienst.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Der Radio-Dienst. Er spielt einen Internet-Sender über einen eigenen
 * [MediaPlayer] ab und existiert genau so lange, wie gehört wird: Vordergrund-Dienst mit
 * Benachrichtigung, die den laufenden Sender zeigt und ein Beenden anbietet.
 *
 * Die laufende Sendung ist ein gemeinsamer Zustand auf dieser Ebene - sie hängt also nicht
 * an der Lebensdauer irgendeiner Ansicht.
 */
class RadioDienst : Service() {

    private var spieler: MediaPlayer? = null
    private var tonFokus: AudioFocusRequest? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /** Adresse und Name des Senders kommen als Starter-Extras mit. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            AKTION_START -> {
                // A start without an address ends here before startForeground is called, so
                // nothing is played and no notification is shown.
                val adresse = intent.getStringExtra(SCHLUESSEL_URL) ?: return START_NOT_STICKY
                val name = intent.getStringExtra(SCHLUESSEL_NAME) ?: "Radio"
                starte(adresse, name)
            }

            AKTION_STOP -> beende()
        }
        return START_NOT_STICKY
    }

    private fun starte(adresse: String, name: String) {
        // A new start always drops the previous player and its audio focus first, so switching
        // stations never leaves two streams or two focus requests alive.
        beendeWiedergabe()
        laufenderSender.value = Sender(name, adresse)
        verbindet.value = true

        // Erst den Ton beanspruchen, dann gleich den Vordergrund-Dienst hochfahren (das muss
        // binnen Sekunden geschehen). Bekommt das Radio den Ton nicht, wird die Sendung danach
        // sofort wieder abgebrochen - so kommt die Meldung "Ton ist belegt" wirklich an.
        val fokusErteilt = holeTonFokus()
        // startForeground runs even when focus was refused, so the service started with
        // startForegroundService is promoted before beende() stops it again.
        startForeground(BENACHRICHTIGUNG_ID, baueBenachrichtigung(name, "Verbindet ..."))
        if (!fokusErteilt) {
            fehler.value = "Der Ton ist gerade belegt (Telefonat?) - das Radio wurde nicht gestartet."
            // beende() clears the station and the connecting flag but leaves fehler set, so the
            // message outlives the service until fehlerGelesen() is called.
            beende()
            return
        }

        spieler = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build(),
            )
            // The prepare callback arrives later on the main thread, so the "Verbindet ..."
            // notification is only replaced once the stream really plays.
            setOnPreparedListener {
                verbindet.value = false
                it.start()
                zeigeBenachrichtigung(name, "Wird abgespielt")
            }
            // Returning true marks the error as handled, so the player does not also report
            // completion after the failure.
            setOnErrorListener { _, _, _ ->
                fehler.value = "Sender nicht erreichbar."
                beende()
                true
            }
            // Ein falsches Format wirft hier, nicht erst beim Abspielen - abgefangen wird es so oder
            // so: ein Sender darf nie die ganze App beenden.
            runCatching {
                setDataSource(adresse)
                prepareAsync()
            }.onFailure {
                fehler.value = "Sender nicht erreichbar."
                beende()
            }
        }
    }

    private fun beende() {
        beendeWiedergabe()
        laufenderSender.value = null
        verbindet.value = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun beendeWiedergabe() {
        // stop() and release() can throw in some player states; swallowing that lets shutdown
        // always go on to give back the focus.
        spieler?.let {
            runCatching {
                if (it.isPlaying) it.stop()
                it.release()
            }
        }
        spieler = null
        // Focus is only given back if the request was granted, because tonFokus is set only after
        // a successful request.
        tonFokus?.let { (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(it) }
        tonFokus = null
    }

    /**
     * Holt sich den Ton. Gibt es ihn nicht - etwa weil gerade telefoniert wird - gibt es keinen
     * Sender. Verliert das Radio den Ton dauerhaft, wird es beendet; bei kurzem Verlust pausiert
     * es und spielt weiter, sobald der Ton zurückkommt.
     */
    private fun holeTonFokus(): Boolean {
        val verwaltung = getSystemService(AUDIO_SERVICE) as AudioManager
        val fokus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build(),
            )
            .setOnAudioFocusChangeListener { aenderung ->
                when (aenderung) {
                    // Permanent loss ends the whole service, not just playback, so the
                    // notification and shared state are cleared as well.
                    AudioManager.AUDIOFOCUS_LOSS -> beende()
                    // A transient loss only pauses; the player is kept so that the later
                    // AUDIOFOCUS_GAIN can resume the same stream.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> spieler?.let { runCatching { it.pause() } }
                    // GAIN also arrives after a transient loss when the player is still preparing;
                    // runCatching keeps a start() in the wrong state from crashing.
                    AudioManager.AUDIOFOCUS_GAIN -> spieler?.let { runCatching { it.start() } }
                }
            }
            .build()
        if (verwaltung.requestAudioFocus(fokus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return false
        tonFokus = fokus
        return true
    }

    private fun zeigeBenachrichtigung(name: String, stand: String) {
        getSystemService(NotificationManager::class.java)
            ?.notify(BENACHRICHTIGUNG_ID, baueBenachrichtigung(name, stand))
    }

    private fun baueBenachrichtigung(name: String, stand: String): Notification =
        run {
            val verwaltung = getSystemService(NotificationManager::class.java)
            // Creating the channel again is skipped once it exists, so settings the user changed
            // on it are left alone.
            if (verwaltung?.getNotificationChannel(KANAL) == null) {
                verwaltung?.createNotificationChannel(
                    NotificationChannel(KANAL, "Radio", NotificationManager.IMPORTANCE_LOW).apply {
                        description = "Läuft, solange ein Sender abgespielt wird."
                        setShowBadge(false)
                    },
                )
            }

            // Request codes 0 and 1 keep the open and stop PendingIntents distinct from each
            // other.
            val oeffnen = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
            // The stop button sends AKTION_STOP to this same service, which ends through beende().
            val beenden = PendingIntent.getService(
                this,
                1,
                Intent(this, RadioDienst::class.java).setAction(AKTION_STOP),
                PendingIntent.FLAG_IMMUTABLE,
            )

            NotificationCompat.Builder(this, KANAL)
                .setContentTitle(name)
                .setContentText(stand)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentIntent(oeffnen)
                .addAction(0, "Beenden", beenden)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        }

    override fun onDestroy() {
        // onDestroy repeats the cleanup so the shared flows are reset even when the system stops
        // the service without beende().
        beendeWiedergabe()
        laufenderSender.value = null
        verbindet.value = false
        super.onDestroy()
    }

    data class Sender(val name: String, val url: String)

    companion object {
        private const val KANAL = "radio"
        /**
         * The same id is used for startForeground and every notify, so updates replace the one
         * notification.
         */
        private const val BENACHRICHTIGUNG_ID = 4711
        const val AKTION_START = "de.allaro.wachdienst.RADIO_START"
        const val AKTION_STOP = "de.allaro.wachdienst.RADIO_STOP"
        const val SCHLUESSEL_URL = "url"
        const val SCHLUESSEL_NAME = "name"

        /** Gemeinsamer Zustand prozessweit - hängt nicht an einer Ansicht. */
        private val laufenderSender = MutableStateFlow<Sender?>(null)
        /**
         * True from a start request until the stream is prepared or the service ends.
         */
        private val verbindet = MutableStateFlow(false)
        private val fehler = MutableStateFlow<String?>(null)

        val aktuell: StateFlow<Sender?> = laufenderSender
        val verbindetGerade: StateFlow<Boolean> = verbindet

        /** Letzter Fehler; wird mit [fehlerGelesen] wieder vergessen. */
        val letzterFehler: StateFlow<String?> = fehler

        fun starte(context: Context, name: String, url: String) {
            // A new start clears the previous error so an old message is not shown for the new
            // station.
            fehler.value = null
            // This must be answered by startForeground within a few seconds, which starte() does
            // before any network work.
            context.startForegroundService(
                Intent(context, RadioDienst::class.java)
                    .setAction(AKTION_START)
                    .putExtra(SCHLUESSEL_URL, url)
                    .putExtra(SCHLUESSEL_NAME, name),
            )
        }

        fun stoppe(context: Context) {
            context.startService(Intent(context, RadioDienst::class.java).setAction(AKTION_STOP))
        }

        fun fehlerGelesen() {
            fehler.value = null
        }
    }
}
