// Stand-in-Backend (siehe StubServer.kt), Bereich Dashboard: Arbeitszeit-Hinweise und die
// Selbstaktualisierung (neueste App-Fassung und ihre APK-Datei).
package de.allaro.wachdienst.stub

fun StubServer.dashboardEndpunkte() {
    // Die ungelesenen Hinweise des Benutzers, älteste zuerst; abmelden, wenn einer es verlangt.
    get("zeiterfassung/hinweise") { a ->
        val offen = state.arbeitszeitHinweise.filter { it.userId == a.angemeldet.id && !it.gelesen }.sortedBy { it.id }
        json(mapOf(
            "data" to offen.map { mapOf("id" to it.id, "started_at" to it.startedAt, "ended_at" to it.endedAt, "text" to it.text) },
            "abmelden" to offen.any { it.abmelden },
        ))
    }

    post("zeiterfassung/hinweise/{id}/gelesen") { a ->
        val h = state.arbeitszeitHinweise.firstOrNull { it.id == a.zahl("id") && it.userId == a.angemeldet.id }
            ?: abbrechen(404, "Hinweis nicht gefunden.")
        if (h.gelesen) abbrechen(409, "Der Hinweis ist schon bestätigt.")
        h.gelesen = true
        leer()
    }

    // Ohne Anmeldung erreichbar: die App prüft vor jeder Anmeldung.
    get("app/version", oeffentlich = true) { _ ->
        val f = state.appFassungen.maxByOrNull { it.versionCode } ?: abbrechen(404, "Keine Fassung veröffentlicht.")
        json(mapOf(
            "version_code" to f.versionCode,
            "version_name" to f.versionName,
            "notes" to f.notes,
            "apk_url" to "app/apk/${f.versionCode}",
        ))
    }

    // Die APK-Datei einer Fassung: [StubAppFassung.groesse] Bytes, deren Inhalt aus Fassung und Stelle folgt.
    get("app/apk/{code}", oeffentlich = true) { a ->
        val f = state.appFassungen.firstOrNull { it.versionCode == a.zahl("code") } ?: abbrechen(404, "Fassung nicht gefunden.")
        val kopf = "APK ${f.versionName}\n".toByteArray()
        Antwort(200, ByteArray(f.groesse) { i -> if (i < kopf.size) kopf[i] else (i % 251).toByte() },
            "application/vnd.android.package-archive")
    }
}
