// Stand-in-Backend (siehe StubServer.kt), Bereich Dienstplan: Monatsplan, Abwesenheiten,
// Antrag und Zurücknahme.
package de.allaro.wachdienst.stub

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.temporal.ChronoUnit

fun StubServer.dienstplanEndpunkte() {
    get("dienstplan") { a ->
        val ich = a.angemeldet.id
        val monat = a.query["monat"]?.let { runCatching { YearMonth.parse(it) }.getOrNull() ?: abbrechen(422, "Ungültiger Monat.") }
            ?: YearMonth.now()
        val schichten = state.planSchichten
            .filter { it.benutzerId == ich && YearMonth.from(LocalDate.parse(it.date)) == monat }
            .sortedBy { it.date + it.startTime }
            .map { it.alsEintrag() }
        val abwesenheitenImMonat = state.abwesenheiten.filter {
            it.benutzerId == ich && it.status != "rejected" && it.status != "withdrawn" &&
                !LocalDate.parse(it.endDate).isBefore(monat.atDay(1)) && !LocalDate.parse(it.startDate).isAfter(monat.atEndOfMonth())
        }
        json(mapOf(
            "monat" to monat.toString(),
            "voriger" to monat.minusMonths(1).toString(),
            "naechster" to monat.plusMonths(1).toString(),
            "schichten" to schichten,
            "abwesenheiten" to abwesenheitenImMonat.map {
                val art = state.abwesenheitsarten.firstOrNull { a -> a.id == it.artId }
                mapOf("id" to it.id, "type" to art?.name, "color" to art?.color, "start_date" to it.startDate, "end_date" to it.endDate)
            },
            "summe" to mapOf(
                "stunden" to schichten.sumOf { it["hours"] as Double },
                "nacht" to schichten.sumOf { it["night_hours"] as Double },
                "sonntag" to schichten.sumOf { it["sunday_hours"] as Double },
                "feiertag" to schichten.sumOf { it["holiday_hours"] as Double },
            ),
            "zuschlaege" to state.seed["dienstplan_zuschlaege"],
        ))
    }

    get("dienstplan/abwesenheiten") { a -> json(state.abwesenheitenVon(a.angemeldet.id)) }

    post("dienstplan/abwesenheiten") { a ->
        val f = a.formular()
        val art = state.abwesenheitsarten.firstOrNull { it.id == f["absence_type_id"]?.toIntOrNull() }
            ?: abbrechen(422, "Unbekannte Abwesenheitsart.")
        val von = f["start_date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: abbrechen(422, "Ungültiges Anfangsdatum.")
        val bis = f["end_date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: abbrechen(422, "Ungültiges Enddatum.")
        if (bis.isBefore(von)) abbrechen(422, "Das Ende darf nicht vor dem Beginn liegen.")
        val neu = StubAbwesenheit(
            id = (state.abwesenheiten.maxOfOrNull { it.id } ?: 0) + 1, benutzerId = a.angemeldet.id, artId = art.id,
            startDate = von.toString(), endDate = bis.toString(),
            status = if (art.requiresApproval) "pending" else "approved", comment = f["comment"]?.ifBlank { null },
        )
        state.abwesenheiten += neu
        json(mapOf("id" to neu.id, "status" to neu.status, "days" to neu.tage()), 201)
    }

    delete("dienstplan/abwesenheiten/{absence}") { a ->
        val abw = state.abwesenheiten.firstOrNull { it.id == a.zahl("absence") && it.benutzerId == a.angemeldet.id }
            ?: abbrechen(404, "Abwesenheit nicht gefunden.")
        if (abw.status == "withdrawn") abbrechen(410, "Die Abwesenheit ist bereits zurückgenommen.")
        if (!abw.zuruecknehmbar()) abbrechen(409, "Diese Abwesenheit kann nicht mehr zurückgenommen werden.")
        abw.status = "withdrawn"
        leer()
    }
}

/** Beantragt oder noch nicht begonnen, und nicht abgelehnt. */
private fun StubAbwesenheit.zuruecknehmbar() =
    status == "pending" || (status == "approved" && LocalDate.parse(startDate).isAfter(LocalDate.now()))

/** Arbeitstage (Mo–Fr) von Beginn bis Ende einschließlich. */
private fun StubAbwesenheit.tage(): Double {
    val von = LocalDate.parse(startDate)
    return (0..ChronoUnit.DAYS.between(von, LocalDate.parse(endDate))).count {
        von.plusDays(it).dayOfWeek.let { t -> t != DayOfWeek.SATURDAY && t != DayOfWeek.SUNDAY }
    }.toDouble()
}

private fun StubState.abwesenheitenVon(ich: Int): Map<String, Any?> {
    val eigene = abwesenheiten.filter { it.benutzerId == ich && it.status != "withdrawn" }.sortedBy { it.startDate }
    val jahr = LocalDate.now().year
    val konto = urlaubskonten.firstOrNull { it.benutzerId == ich }
    val verbraucht = eigene.filter {
        it.status == "approved" && abwesenheitsarten.firstOrNull { a -> a.id == it.artId }?.urlaub == true &&
            LocalDate.parse(it.startDate).year == jahr
    }.sumOf { it.tage() }
    return mapOf(
        "abwesenheiten" to eigene.map {
            val art = abwesenheitsarten.firstOrNull { a -> a.id == it.artId }
            mapOf(
                "id" to it.id, "type" to art?.name, "color" to art?.color, "start_date" to it.startDate,
                "end_date" to it.endDate, "days" to it.tage(), "status" to it.status, "comment" to it.comment,
                "zuruecknehmbar" to it.zuruecknehmbar(),
            )
        },
        "arten" to abwesenheitsarten,
        "urlaubskonto" to konto?.let {
            mapOf("von" to "$jahr-01-01", "bis" to "$jahr-12-31", "anspruch" to it.anspruch, "verbraucht" to verbraucht, "rest" to it.anspruch - verbraucht)
        },
    )
}

/** Eine Schicht als PlanSchichtEintragDto; Stunden aus Beginn, Ende und Pause berechnet. */
private fun StubPlanSchicht.alsEintrag(): Map<String, Any?> {
    val tag = LocalDate.parse(date)
    val beginn = LocalTime.parse(startTime)
    var minuten = ChronoUnit.MINUTES.between(beginn, LocalTime.parse(endTime))
    if (minuten <= 0) minuten += 24 * 60
    // Nachtminuten: 22 bis 6 Uhr.
    val nachtMinuten = (0 until minuten).count { beginn.plusMinutes(it).hour.let { h -> h >= 22 || h < 6 } }
    val stunden = (minuten - breakMinutes) / 60.0
    return mapOf(
        "id" to id, "date" to date, "shift_name" to shiftName, "abbreviation" to abbreviation, "color" to color,
        "customer" to customer, "site" to site, "start_time" to startTime, "end_time" to endTime,
        "break_minutes" to breakMinutes, "note" to note, "hours" to stunden,
        "night_hours" to nachtMinuten / 60.0,
        "sunday_hours" to if (tag.dayOfWeek == DayOfWeek.SUNDAY) stunden else 0.0,
        "holiday_hours" to if (feiertag) stunden else 0.0,
    )
}
