/*
 * Returns a section body that renders one row per entry of detail.plaene, with the plan's title
 * and size on the left and a small button on the right. Pressing the button passes a file name and
 * a fetch lambda, together with the given scope, context and messageState, to
 * downloadAndOpenDocument. If detail.plaene is empty, nothing is rendered.
 */
package de.allaro.wachdienst.ui.revier

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.PatrolDetailDto
import de.allaro.wachdienst.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope

/**
 * Abschnittsinhalt: listet die Pläne des Objekts mit Titel und Größe auf,
 * jeweils mit einem Knopf, der den Plan herunterlädt.
 */
internal fun plaeneListe(
    detail: PatrolDetailDto, scope: CoroutineScope,
    context: Context, apiService: ApiService,
    messageState: MutableState<String>
): @Composable ColumnScope.() -> Unit = {
    for (plan in detail.plaene) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight takes all the width the button leaves free, so the button stays at the
            // right edge even with long titles.
            Column(Modifier.weight(1.0f)) {
                Text(
                    plan.titel,
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    plan.groesse,
                    color = textMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            KleinerKnopf(
                "Ansehen",
                Icons.Filled.Description
            ) {
                // Copying siteId into a local val lets the null check smart-cast it, and the
                // lambda captures that non-null value. If siteId is null, the button does nothing.
                val siteId = detail.siteId
                if (siteId != null) {
                    // For titel "Erdgeschoss" and typ "pdf", the name passed is "Erdgeschoss.pdf".
                    // The API call sits inside a lambda, so it runs only if
                    // downloadAndOpenDocument invokes it.
                    downloadAndOpenDocument(
                        scope,
                        context,
                        messageState,
                        plan.titel + "." + plan.typ
                    ) { apiService.baustellenplan(siteId, plan.id) }
                }
            }
        }
    }
}
