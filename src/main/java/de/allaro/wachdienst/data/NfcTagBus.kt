package de.allaro.wachdienst.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Zentraler Übergabepunkt für gescannte NFC-/RFID-Tags.
 *
 * Gescannte Kennungen landen in [lastKennungen], die erste davon in [lastTagId].
 * Ist eine Kennung als Zugangsdaten-Inhalt erkennbar, wird stattdessen nur
 * [ausweisGelesen] gesetzt. NDEF-Text wird unverändert in [lastNdefText] abgelegt.
 */
object NfcTagBus {

    private val _lastKennungen = MutableStateFlow<List<String>?>(null)
    val lastKennungen: StateFlow<List<String>?> = _lastKennungen.asStateFlow()

    private val _lastTagId = MutableStateFlow<String?>(null)
    val lastTagId: StateFlow<String?> = _lastTagId.asStateFlow()

    private val _lastNdefText = MutableStateFlow<String?>(null)
    val lastNdefText: StateFlow<String?> = _lastNdefText.asStateFlow()

    private val _ausweisGelesen = MutableStateFlow(false)
    val ausweisGelesen: StateFlow<Boolean> = _ausweisGelesen.asStateFlow()

    /** Gescannte Kennungen. Zugangsdaten → Ausweis-Signal, sonst als Kennungen übernehmen. */
    fun post(kennungen: List<String>) {
        // An empty scan is ignored and leaves the previous state untouched.
        if (kennungen.isEmpty()) return
        // If any single entry looks like credentials, the whole list is dropped and none of it
        // reaches lastKennungen or lastTagId.
        if (kennungen.any { Ausweisinhalt.sindZugangsdaten(it) }) {
            _ausweisGelesen.value = true
            return
        }
        // StateFlow skips equal values, so an identical list scanned again without consume() emits
        // nothing new.
        _lastKennungen.value = kennungen
        _lastTagId.value = kennungen.first()
    }

    fun postNdefText(text: String) {
        _lastNdefText.value = text
    }

    /**
     * Clears both values together so collectors don't reuse an old scan; NDEF text and the Ausweis
     * flag have their own consume calls.
     */
    fun consume() {
        _lastKennungen.value = null
        _lastTagId.value = null
    }

    fun consumeNdefText() { _lastNdefText.value = null }

    fun consumeAusweis() { _ausweisGelesen.value = false }
}
