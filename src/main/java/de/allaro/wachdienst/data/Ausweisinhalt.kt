package de.allaro.wachdienst.data

import java.util.Locale

import org.json.JSONObject

/**
 * Erkennt, ob ein auf einen Ausweis geschriebener Text die Zugangsdaten des
 * Benutzerkontos enthält. Solche Inhalte gehören nicht auf die Codeliste
 * (siehe [NfcTagBus.post]).
 */
object Ausweisinhalt {

    /**
     * Returns false for null, empty or whitespace-only text, so blank tags are never treated as
     * credentials.
     */
    fun sindZugangsdaten(text: String?): Boolean {
        val roh = text?.trim().orEmpty()
        if (roh.isEmpty()) return false

        // JSON mit typischen Feldern?
        val alsJson = runCatching {
            val obj = JSONObject(roh)
            obj.has("password") || obj.has("passwort") || obj.has("username") || obj.has("email")
        }.getOrDefault(false)
        if (alsJson) return true

        // Locale.ROOT keeps lowercasing independent of the device locale, so the keyword match
        // does not vary by region.
        val klein = roh.lowercase(Locale.ROOT)
        if (klein.contains("password") || klein.contains("passwort") || klein.contains("username")) return true

        return false
    }
}
