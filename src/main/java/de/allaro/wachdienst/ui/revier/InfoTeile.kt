/*
 * Small shared building blocks for the patrol screens: a label and value row, an outlined button
 * with an icon, and a document download helper. The helper starts a coroutine that fetches the
 * file with the given loader and opens it. Any failure leaves a message in a state the screen
 * displays.
 */
package de.allaro.wachdienst.ui.revier

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.allaro.wachdienst.data.openDownloadedDocument
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Response

/** Eine Zeile der Objektdaten: Bezeichnung links, Wert rechts. */
@Composable
internal fun DatenZeile(label: String, wert: String) {
    // The fixed 120 dp label column lines up the values across rows.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, color = textMuted, fontSize = 13.sp, modifier = Modifier.width(120.dp))
        Text(wert, color = textMain, fontSize = 13.sp)
    }
}

/** Kleiner Knopf mit Symbol, etwa zum Öffnen eines Dokuments. */
@Composable
internal fun KleinerKnopf(text: String, icon: ImageVector, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) {
        // contentDescription is null because the text beside the icon already names the action.
        Icon(icon, contentDescription = null, tint = accentOrange, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, color = textMain, fontSize = 13.sp)
    }
}

/**
 * Lädt ein Dokument vom Server und öffnet es über [openDownloadedDocument]; gelingt das nicht,
 * steht der Grund in [messageState].
 */
internal fun downloadAndOpenDocument(
    scope: CoroutineScope,
    context: Context,
    messageState: MutableState<String>,
    fileName: String,
    laden: suspend () -> Response<ResponseBody>,
) {
    // Cleared before starting so an earlier failure message does not stay visible.
    messageState.value = ""
    scope.launch {
        // An exception in laden or while opening counts as not opened.
        val geoeffnet = runCatching { openDownloadedDocument(context, laden(), fileName) }.getOrDefault(false)
        // Names the file, e.g. "„Alarmplan.pdf“ konnte nicht geladen werden."
        if (!geoeffnet) messageState.value = "„$fileName“ konnte nicht geladen werden."
    }
}
