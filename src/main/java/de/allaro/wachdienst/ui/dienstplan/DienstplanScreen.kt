package de.allaro.wachdienst.ui.dienstplan

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AbwesenheitenDto
import de.allaro.wachdienst.data.model.DienstplanDto
import de.allaro.wachdienst.ui.admin.grundAusAntwort
import de.allaro.wachdienst.ui.nachrichten.Kopfzeile
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.bgDark
import de.allaro.wachdienst.ui.theme.bgInput
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.successGreen
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Dienstplan des Monats (Schichten, Abwesenheitstage, Summen und Zuschläge), darunter die eigenen
 * Abwesenheiten mit Urlaubskonto und das Formular für einen neuen Antrag.
 */
@Composable
fun DienstplanScreen(apiService: ApiService, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var monat by remember { mutableStateOf<String?>(null) }
    var plan by remember { mutableStateOf<DienstplanDto?>(null) }
    var planFehler by remember { mutableStateOf<String?>(null) }
    val daten = remember { mutableStateOf<AbwesenheitenDto?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val laedt = remember { mutableStateOf(false) }
    val meldung = remember { mutableStateOf<String?>(null) }
    val sendet = remember { mutableStateOf(false) }
    val artId = remember { mutableStateOf<Int?>(null) }
    val von = remember { mutableStateOf<String?>(null) }
    val bis = remember { mutableStateOf<String?>(null) }
    val bemerkung = remember { mutableStateOf("") }

    // Ohne Monat wählt der Server; danach folgen voriger/naechster seiner Antwort. Mit jedem
    // Neuladen der Abwesenheiten (Antrag, Zurücknahme) lädt auch der Monat neu.
    LaunchedEffect(monat, daten.value) {
        planFehler = null
        try {
            val antwort = apiService.dienstplan(monat)
            if (antwort.isSuccessful) plan = antwort.body()
            else planFehler = grundAusAntwort(antwort.errorBody()?.string()) ?: "Dienstplan nicht ladbar (Fehler ${antwort.code()})."
        } catch (e: Exception) {
            planFehler = "Keine Verbindung zum Server."
        }
    }
    LaunchedEffect(Unit) { laden(apiService, daten, fehler, laedt) }

    LazyColumn(
        Modifier.fillMaxSize().background(bgDark).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { Kopfzeile("Dienstplan", onBack) }
        plan?.let { p -> monatsplan(p) { monat = it } }
        planFehler?.let { item { Text(it, color = dangerRed) } }

        item { Ueberschrift("ABWESENHEITEN") }
        val d = daten.value
        d?.urlaubskonto?.let { k ->
            item {
                Karte {
                    Text("Urlaubskonto ${datumText(k.von)} – ${datumText(k.bis)}", color = textMuted)
                    Zeile("Anspruch", tageText(k.anspruch))
                    Zeile("Verbraucht", tageText(k.verbraucht))
                    Zeile("Rest", tageText(k.rest))
                }
            }
        }
        if (d != null && d.abwesenheiten.isEmpty()) item { Text("Keine Abwesenheiten eingetragen.", color = textMuted) }
        d?.abwesenheiten?.forEach { a ->
            item(key = "abw-${a.id}") {
                Karte {
                    Zeile(a.type ?: "Abwesenheit", statusText(a.status))
                    Zeile("${datumText(a.startDate)} – ${datumText(a.endDate)}", tageText(a.days))
                    a.comment?.takeIf { it.isNotBlank() }?.let { Text(it, color = textMuted, fontSize = 13.sp) }
                    if (a.zuruecknehmbar) {
                        Text(
                            "ZURÜCKNEHMEN", color = dangerRed, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 6.dp).clickable {
                                scope.launch {
                                    fehler.value = null
                                    meldung.value = null
                                    try {
                                        val antwort = apiService.abwesenheitZuruecknehmen(a.id)
                                        if (!antwort.isSuccessful) {
                                            fehler.value = grundAusAntwort(antwort.errorBody()?.string())
                                                ?: "Zurücknehmen nicht möglich (Fehler ${antwort.code()})."
                                        }
                                    } catch (e: Exception) {
                                        fehler.value = "Keine Verbindung zum Server."
                                    }
                                    laden(apiService, daten, fehler, laedt)
                                }
                            },
                        )
                    }
                }
            }
        }

        item { Ueberschrift("ABWESENHEIT BEANTRAGEN") }
        d?.arten?.let { arten ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    arten.forEach { art ->
                        Text(
                            art.name, color = textMain,
                            modifier = Modifier.fillMaxWidth()
                                .background(if (artId.value == art.id) outlineMuted else bgCard, RoundedCornerShape(8.dp))
                                .clickable { artId.value = art.id }.padding(12.dp),
                        )
                    }
                }
            }
        }
        item { AbwesenheitZeitraum(context, von, bis) }
        item { AbwesenheitBemerkungFeld(bemerkung) }
        meldung.value?.let { item { Text(it, color = successGreen) } }
        fehler.value?.let { item { Text(it, color = dangerRed) } }
        item { AbwesenheitAbsendenKnopf(artId, von, bis, sendet, daten, scope, apiService, bemerkung, fehler, meldung, laedt)(this) }
        item { Text("", modifier = Modifier.padding(bottom = 24.dp)) }
    }
}

/** Kopf mit Monatswechsel, Schichten, Abwesenheitstage, Summen und Zuschläge des Monats. */
private fun LazyListScope.monatsplan(p: DienstplanDto, wechseln: (String) -> Unit) {
    item {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("‹ ZURÜCK", color = accentOrange, modifier = Modifier.clickable { wechseln(p.voriger) }.padding(8.dp))
            Text(p.monat, color = textMain, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp))
            Text("WEITER ›", color = accentOrange, modifier = Modifier.clickable { wechseln(p.naechster) }.padding(8.dp))
        }
    }
    if (p.schichten.isEmpty()) item { Text("Keine Schichten in diesem Monat.", color = textMuted) }
    p.schichten.forEach { s ->
        item(key = "schicht-${s.id}") {
            Karte {
                Zeile("${datumText(s.date)}  ${s.shiftName}", stundenText(s.hours))
                Text("${s.startTime.orEmpty()} – ${s.endTime.orEmpty()}" + (if (s.breakMinutes > 0) " (Pause ${s.breakMinutes} min)" else ""), color = textMuted, fontSize = 13.sp)
                listOfNotNull(s.customer, s.site).takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), color = textMuted, fontSize = 13.sp) }
                s.note?.let { Text(it, color = textMuted, fontSize = 13.sp) }
            }
        }
    }
    p.abwesenheiten.forEach { a ->
        item(key = "plan-abw-${a.id}") {
            Karte { Zeile(a.type ?: "Abwesenheit", "${datumText(a.startDate)} – ${datumText(a.endDate)}") }
        }
    }
    item {
        Karte {
            Zeile("Stunden", stundenText(p.summe.stunden))
            Zeile("Nacht" + prozentText(p.zuschlaege.nachtProzent), stundenText(p.summe.nacht))
            Zeile("Sonntag" + prozentText(p.zuschlaege.sonntagProzent), stundenText(p.summe.sonntag))
            Zeile("Feiertag" + prozentText(p.zuschlaege.feiertagProzent), stundenText(p.summe.feiertag))
        }
    }
}

/** Lädt die Abwesenheiten (mit Arten und Urlaubskonto) nach [daten]. */
internal suspend fun laden(
    apiService: ApiService,
    daten: MutableState<AbwesenheitenDto?>,
    fehler: MutableState<String?>,
    laedt: MutableState<Boolean>,
) {
    laedt.value = true
    try {
        val antwort = apiService.abwesenheiten()
        if (antwort.isSuccessful) daten.value = antwort.body()
        else fehler.value = "Abwesenheiten nicht ladbar (Fehler ${antwort.code()})."
    } catch (e: Exception) {
        fehler.value = "Keine Verbindung zum Server."
    }
    laedt.value = false
}

/** "1 Tag", "2 Tage", "2,5 Tage". */
internal fun tageText(tage: Double): String =
    if (tage == 1.0) "1 Tag" else "${zahlText(tage)} Tage"

/** Ein Datumsfeld, das beim Antippen den Kalender öffnet. */
@Composable
internal fun DatumFeld(label: String, wert: String?, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier.background(bgInput, RoundedCornerShape(10.dp))
            .border(1.dp, textMuted.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        Text(label.uppercase(), color = textMuted, style = MaterialTheme.typography.labelSmall)
        Text(wert?.let { datumText(it) } ?: "wählen", color = if (wert != null) textMain else textMuted)
    }
}

/** Kalender ab [start] (yyyy-MM-dd, sonst heute); liefert den gewählten Tag als yyyy-MM-dd. */
internal fun datumWaehlen(context: Context, start: String?, onGewaehlt: (String) -> Unit) {
    val tag = start?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
    DatePickerDialog(
        context,
        { _, jahr, monat, tagImMonat -> onGewaehlt(LocalDate.of(jahr, monat + 1, tagImMonat).toString()) },
        tag.year, tag.monthValue - 1, tag.dayOfMonth,
    ).show()
}

private fun zahlText(wert: Double): String =
    if (wert % 1.0 == 0.0) wert.toLong().toString() else String.format(Locale.GERMANY, "%.1f", wert)

private fun stundenText(stunden: Double) = "${zahlText(stunden)} h"

private fun prozentText(prozent: Double?) = prozent?.let { " (+${zahlText(it)} %)" } ?: ""

/** yyyy-MM-dd als dd.MM.yyyy; anderes bleibt, wie es ist. */
private fun datumText(iso: String): String =
    runCatching { LocalDate.parse(iso).let { "%02d.%02d.%d".format(it.dayOfMonth, it.monthValue, it.year) } }.getOrDefault(iso)

private fun statusText(status: String) = when (status) {
    "approved" -> "genehmigt"
    "pending" -> "beantragt"
    "rejected" -> "abgelehnt"
    else -> status
}

@Composable
private fun Ueberschrift(text: String) {
    Text(text, color = accentOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(top = 12.dp))
}

@Composable
private fun Karte(inhalt: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(bgCard, RoundedCornerShape(12.dp)).padding(12.dp)) { inhalt() }
}

@Composable
private fun Zeile(links: String, rechts: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(links, color = textMain)
        Text(rechts, color = textMuted)
    }
}
