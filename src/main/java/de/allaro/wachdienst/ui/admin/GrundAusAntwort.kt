package de.allaro.wachdienst.ui.admin

import org.json.JSONObject

/** Das `message`-Feld einer Fehlerantwort des Servers; null, wenn keines lesbar ist. */
fun grundAusAntwort(fehlerText: String?): String? =
    runCatching { JSONObject(fehlerText.orEmpty()).optString("message").ifBlank { null } }.getOrNull()
