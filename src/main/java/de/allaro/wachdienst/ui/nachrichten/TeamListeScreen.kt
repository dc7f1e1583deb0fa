/*
 * Loads the user's teams once and then shows a spinner, an error text, an empty note or a tappable
 * list of team cards, in that order of precedence. Three remembered states hold the list, the
 * loading flag and the error message, and only the one-time load writes them. After loading, a
 * single team opens at once through onOpenTeam with its third argument true, while a tap on a card
 * passes false. Each card shows a colour dot, the name, the member count and the time of the last
 * message.
 */
package de.allaro.wachdienst.ui.nachrichten

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.TeamDto
import de.allaro.wachdienst.ui.theme.AccentOrange
import de.allaro.wachdienst.ui.theme.BgCard
import de.allaro.wachdienst.ui.theme.DangerRed
import de.allaro.wachdienst.ui.theme.TextMuted

/**
 * Die Teams, in denen man Mitglied ist. Ein Tipp öffnet den Verlauf; bei genau einem Team öffnet er
 * sich sofort, ohne die Liste im Backstack (ohneBack = true).
 */
@Composable
fun TeamListeScreen(api: ApiService, onOpenTeam: (Int, String, Boolean) -> Unit, onBack: () -> Unit) {
    var teams by remember { mutableStateOf<List<TeamDto>>(emptyList()) }
    var laedt by remember { mutableStateOf(true) }
    var fehler by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the effect runs once when the screen enters composition and is not restarted
    // by recomposition.
    LaunchedEffect(Unit) {
        try {
            val antwort = api.teams()
            // A missing body yields an empty list, and an HTTP error sets the message with its
            // status code, so for example a 403 answer ends in "(403)".
            if (antwort.isSuccessful) teams = antwort.body()?.data.orEmpty()
            else fehler = "Teams konnten nicht geladen werden (${antwort.code()})."
        } catch (e: Exception) { fehler = "Keine Verbindung zum Server." } finally { laedt = false }
        // This runs after finally, so laedt is already false, and after an error teams is still
        // empty and nothing opens. With one team, say id 7 named Nord, the call is onOpenTeam(7,
        // "Nord", true); with two or more, singleOrNull gives null and the list stays.
        teams.singleOrNull()?.let { onOpenTeam(it.id, it.name, true) }
    }

    Column(Modifier.fillMaxSize()) {
        Kopfzeile("TEAMS", onBack)
        // Branches are checked top to bottom, so an error hides the empty note, and neither of
        // them appears while loading.
        when {
            laedt -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AccentOrange)
            }
            // fehler is a delegated property, which Kotlin cannot smart-cast, so the non-null
            // check above still needs !! here.
            fehler != null -> Text(fehler!!, color = DangerRed, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(20.dp))
            teams.isEmpty() -> Text("Kein Team zugeordnet.", color = TextMuted,
                style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(20.dp))
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying items by team id keeps each row's identity stable when the list changes.
                items(teams, key = { it.id }) { team ->
                    Row(
                        Modifier.fillMaxWidth().background(BgCard, RoundedCornerShape(10.dp))
                            .clickable { onOpenTeam(team.id, team.name, false) }.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Die Teamfarbe kommt als "#RRGGBB"; ohne lesbare Farbe gilt das Orange.
                        val farbe = team.color?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
                        Box(Modifier.size(14.dp).background(farbe ?: AccentOrange, CircleShape))
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(team.name, color = Color.White, fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium)
                            Text("Mitglieder: ${team.memberCount}", color = TextMuted, style = MaterialTheme.typography.labelSmall)
                        }
                        // Without a lastMessageAt the placeholder text takes the place of the
                        // formatted time.
                        Text(team.lastMessageAt?.let { zeitpunkt(it) } ?: "Noch keine Nachricht",
                            color = TextMuted, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
