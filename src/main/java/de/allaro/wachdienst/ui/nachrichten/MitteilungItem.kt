/*
 * Renders one message as a rounded card: the title with an optional personal badge, the author and
 * publish time, the body and, for messages that need it, a read confirmation. The card keeps no
 * state of its own, because the caller owns both the set of ids confirmed so far and the coroutine
 * scope. Tapping the orange label sends mitteilungGelesen, and only a successful answer reports
 * the id back through onBestaetigt. The caller's updated set then switches the card to the green
 * confirmed line.
 */
package de.allaro.wachdienst.ui.nachrichten

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.MessageDto
import de.allaro.wachdienst.ui.theme.AccentOrange
import de.allaro.wachdienst.ui.theme.BgCard
import de.allaro.wachdienst.ui.theme.SuccessGreen
import de.allaro.wachdienst.ui.theme.TextMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Eine Mitteilung. Verlangt sie eine Empfangsbestätigung, wird sie hier bestätigt; die bestätigte
 * Nummer geht über [onBestaetigt] an den Bildschirm.
 */
@Composable
fun MitteilungItem(
    nachricht: MessageDto,
    bestaetigt: Set<Int>,
    scope: CoroutineScope,
    apiService: ApiService,
    onBestaetigt: (Int) -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(BgCard, RoundedCornerShape(10.dp)).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width the badge leaves, which pushes the badge to
            // the right edge.
            Text(nachricht.title, color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            if (nachricht.personal) {
                Text("PERSÖNLICH", color = AccentOrange, style = MaterialTheme.typography.labelSmall)
            }
        }
        Text("${nachricht.author} · ${zeitpunkt(nachricht.publishedAt)}", color = TextMuted,
            style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 2.dp))
        Text(nachricht.body, color = Color.White, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 8.dp))
        if (nachricht.requiresConfirmation) {
            // nachricht.read reflects the message as it was loaded, while the id set covers
            // confirmations sent since then, so either one is enough to show the message as
            // confirmed.
            if (nachricht.read || nachricht.id in bestaetigt) {
                Text("✓ Gelesen bestätigt", color = SuccessGreen, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 10.dp))
            } else {
                Text(
                    "Gelesen bestätigen",
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 10.dp)
                        .background(AccentOrange, RoundedCornerShape(8.dp))
                        .clickable {
                            // The request runs in the caller's scope, so its lifetime is tied to
                            // that scope rather than to this click.
                            scope.launch {
                                // Ohne Verbindung oder bei Ablehnung bleibt der Knopf für einen neuen Versuch.
                                val antwort = runCatching { apiService.mitteilungGelesen(nachricht.id) }.getOrNull()
                                // A thrown exception becomes null and a non-2xx answer fails
                                // isSuccessful, so in both cases the id is not reported.
                                if (antwort?.isSuccessful == true) onBestaetigt(nachricht.id)
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}
