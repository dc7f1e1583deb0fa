// Stand-in-Backend (siehe StubServer.kt), Bereich Nachrichten und Termine: mitteilungen (mit
// Lesebestätigung), teams, teams/{team}/nachrichten (Verlauf mit Fotos), termine.
package de.allaro.wachdienst.stub

import java.time.LocalDate
import java.time.OffsetDateTime

class StubMitteilung(
    val id: Int = 0,
    val title: String = "",
    val body: String = "",
    val author: String = "",
    val publishedAt: String = "",
    val requiresConfirmation: Boolean = false,
    /** Persönlich an diese Benutzer; null = an alle. */
    val empfaenger: List<Int>? = null,
    val gelesenVon: MutableList<Int> = mutableListOf(),
)

class StubTeam(val id: Int = 0, val name: String = "", val color: String? = null, val mitglieder: MutableList<Int> = mutableListOf())

class StubTeamNachricht(
    val id: Int = 0,
    val teamId: Int = 0,
    val userId: Int = 0,
    val body: String? = null,
    val createdAt: String = "",
    val foto: ByteArray? = null,
)

class StubTermin(
    val id: Int = 0,
    val art: String = "",
    val artText: String = "",
    val titel: String = "",
    val beschreibung: String? = null,
    val ort: String? = null,
    val beginntAm: String = "",
    val endetAm: String? = null,
    val ganztaegig: Boolean = false,
)

fun StubServer.nachrichtenEndpunkte() {
    // Die an alle und die persönlich an den Benutzer, neueste zuerst.
    get("mitteilungen") { a ->
        val ich = a.angemeldet.id
        json(mapOf("data" to state.mitteilungen.filter { it.sichtbarFuer(ich) }.sortedByDescending { it.publishedAt }.map {
            mapOf(
                "id" to it.id, "title" to it.title, "body" to it.body, "author" to it.author,
                "published_at" to it.publishedAt, "requires_confirmation" to it.requiresConfirmation,
                "read" to (ich in it.gelesenVon), "personal" to (it.empfaenger != null),
            )
        }))
    }

    // Gelesen bleibt gelesen: eine zweite Bestätigung ändert nichts.
    post("mitteilungen/{message}/gelesen") { a ->
        val ich = a.angemeldet.id
        val m = state.mitteilungen.firstOrNull { it.id == a.zahl("message") && it.sichtbarFuer(ich) }
            ?: abbrechen(404, "Mitteilung nicht gefunden.")
        if (ich !in m.gelesenVon) m.gelesenVon += ich
        leer()
    }

    get("teams") { a ->
        json(mapOf("data" to state.teams.filter { a.angemeldet.id in it.mitglieder }.map { t ->
            mapOf(
                "id" to t.id, "name" to t.name, "color" to t.color, "member_count" to t.mitglieder.size,
                "last_message_at" to state.teamNachrichten.filter { it.teamId == t.id }.maxOfOrNull { it.createdAt },
            )
        }))
    }

    // Mit nach=<id> nur die jüngeren Beiträge, aufsteigend.
    get("teams/{team}/nachrichten") { a ->
        val team = mitgliedsTeam(a)
        val nach = a.query["nach"]?.toIntOrNull() ?: 0
        json(mapOf("data" to state.teamNachrichten.filter { it.teamId == team.id && it.id > nach }
            .sortedBy { it.id }.map { beitragDto(it, a.angemeldet.id) }))
    }

    post("teams/{team}/nachrichten") { a ->
        val team = mitgliedsTeam(a)
        val teile = a.teile()
        val text = teile.firstOrNull { it.name == "body" && it.dateiname == null }?.inhalt?.toString(Charsets.UTF_8)?.trim()
            ?.takeIf { it.isNotEmpty() }
        val foto = teile.firstOrNull { it.name == "photo" && it.dateiname != null }?.inhalt
        if (text == null && foto == null) abbrechen(422, "Die Nachricht ist leer.")
        val neu = StubTeamNachricht(
            id = (state.teamNachrichten.maxOfOrNull { it.id } ?: 0) + 1,
            teamId = team.id, userId = a.angemeldet.id, body = text,
            createdAt = OffsetDateTime.now().withNano(0).toString(), foto = foto,
        )
        state.teamNachrichten += neu
        json(beitragDto(neu, a.angemeldet.id), status = 201)
    }

    // Die Fotos liegen auf dem API-Host und brauchen den Token eines Mitglieds.
    get("teams/{team}/nachrichten/{nachricht}/foto") { a ->
        val team = mitgliedsTeam(a)
        val foto = state.teamNachrichten.firstOrNull { it.teamId == team.id && it.id == a.zahl("nachricht") }?.foto
            ?: abbrechen(404, "Kein Foto.")
        Antwort(200, foto, "image/jpeg")
    }

    // Was noch nicht vorbei ist, nach Beginn sortiert.
    get("termine") { _ ->
        val heute = LocalDate.now()
        json(mapOf("data" to state.termine
            .filter { !OffsetDateTime.parse(it.endetAm ?: it.beginntAm).toLocalDate().isBefore(heute) }
            .sortedBy { OffsetDateTime.parse(it.beginntAm).toInstant() }))
    }
}

private fun StubMitteilung.sichtbarFuer(benutzer: Int) = empfaenger == null || benutzer in empfaenger

/** Das Team des Pfads; wer nicht (mehr) Mitglied ist, bekommt 403. */
private fun StubServer.mitgliedsTeam(a: Anfrage): StubTeam {
    val team = state.teams.firstOrNull { it.id == a.zahl("team") } ?: abbrechen(404, "Team nicht gefunden.")
    if (a.angemeldet.id !in team.mitglieder) abbrechen(403, "Kein Zugriff auf diesen Verlauf.")
    return team
}

private fun StubServer.beitragDto(n: StubTeamNachricht, ich: Int): Map<String, Any?> = mapOf(
    "id" to n.id, "body" to n.body, "user_id" to n.userId, "user_name" to state.benutzer(n.userId)?.name.orEmpty(),
    "eigene" to (n.userId == ich), "created_at" to n.createdAt,
    "photo_url" to n.foto?.let { "${baseUrl}teams/${n.teamId}/nachrichten/${n.id}/foto" },
)
