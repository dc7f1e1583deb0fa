/*
 * Shows an Android Compose chat for one team. A loop asks the server every five seconds for posts
 * after the highest id in the list and merges them into `beitraege`, and the list scrolls to the
 * newest post whenever the count changes. The user can type text and take one camera photo into
 * the app's `photos` folder; the photo is shown as an attachment preview and sent as a multipart
 * request. The polling loop and the send coroutine both read and replace `beitraege`.
 * `wartendesFoto` must be set before the camera starts, because the camera result only reports
 * success or failure. Tapping a thumbnail opens a dialog that loads the image again with `gross =
 * true`.
 */
package de.allaro.wachdienst.ui.nachrichten

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.TeamMessageDto
import de.allaro.wachdienst.ui.admin.grundAusAntwort
import de.allaro.wachdienst.ui.revier.fuerUploadVerkleinern
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.dialogCard
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.textMuted
import de.allaro.wachdienst.ui.theme.wachdienstFieldColors
import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Überlebt Drehungen und Prozesstod: die Datei wird als Pfad gespeichert.
private val dateiSaver = Saver<File?, String>(
    save = { it?.absolutePath },
    restore = { File(it) },
)

/**
 * Team-Verlauf. Fragt alle fünf Sekunden nach neuen Beiträgen und erlaubt das Senden von Text
 * und Fotos.
 */
@Composable
fun TeamChatScreen(
    apiService: ApiService,
    teamId: Int,
    teamName: String,
    onZurueck: () -> Unit,
) {
    // Used only when preparing a camera shot, for the private files folder and the FileProvider
    // authority.
    val context = LocalContext.current
    // Tied to this composition, so a send still running is cancelled when the screen leaves; the
    // `finally` then still resets `sendet`.
    val scope = rememberCoroutineScope()

    // Plain `remember`, not saveable: after recreation the list starts empty, so the next poll
    // sends a null `ab` and the full answer replaces the list.
    var beitraege by remember { mutableStateOf<List<TeamMessageDto>>(emptyList()) }
    var eingabe by rememberSaveable { mutableStateOf("") }
    // Kept as a path through `dateiSaver`, so an attached but unsent photo outlives recreation; it
    // is cleared only by the remove icon or a successful send.
    var anhang by rememberSaveable(stateSaver = dateiSaver) { mutableStateOf<File?>(null) }
    // Ziel einer gerade laufenden Kameraaufnahme. Überlebt eine Drehung oder den Prozesstod während
    // die Kamera offen ist, sonst bleibt die Datei im photos/-Ordner liegen und wird nie verschickt
    // oder aufgeräumt.
    var wartendesFoto by rememberSaveable(stateSaver = dateiSaver) { mutableStateOf<File?>(null) }
    // Blocks a second send while one runs and turns the send button into a spinner.
    var sendet by remember { mutableStateOf(false) }
    // Shown under the list; a later successful poll or send clears it.
    var fehler by remember { mutableStateOf<String?>(null) }
    // Server-URL, die groß angeschaut gerade offen ist. Null = nichts offen.
    var grossansicht by remember { mutableStateOf<String?>(null) }

    val listenStand = rememberLazyListState()

    // `TakePicture` writes into the given URI and returns only a success flag, so the callback
    // finds the file through `wartendesFoto`.
    val kamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { gespeichert ->
        val datei = wartendesFoto
        if (gespeichert && datei != null) {
            // Runs synchronously in the callback, before the file becomes the attachment that the
            // preview and the upload read.
            fuerVersandVerkleinern(datei) // Vollbild vor dem Versand verkleinern
            anhang = datei
        } else if (datei != null) {
            datei.delete() // Aufnahme abgebrochen: die angelegte Leer-Datei wieder weg
        }
        // Cleared on every outcome, so a later result cannot act on an old target file.
        wartendesFoto = null
    }

    // Keyed on `teamId`: a new team cancels this loop and starts a fresh one, and `delay` is where
    // cancellation takes effect when the screen leaves.
    LaunchedEffect(teamId) {
        while (true) {
            try {
                // Holt ab dem jüngsten bekannten Beitrag nach.
                val ab = beitraege.lastOrNull()?.id
                val seite = apiService.teamNachrichten(teamId, ab)
                // Any other failing status code leaves `fehler` unchanged, and the loop simply
                // tries again.
                if (seite.isSuccessful) {
                    val neue = seite.body()?.data.orEmpty()
                    // An empty answer leaves the list and its size unchanged, so the auto scroll
                    // does not fire.
                    if (neue.isNotEmpty()) {
                        // Example: loaded [7, 9] plus answer [9, 10] gives [7, 9, 10], whether or
                        // not the server repeats post `ab`.
                        beitraege = if (ab == null) neue else zusammenfuehren(beitraege, neue)
                    }
                    // Also clears the access message once a later poll succeeds.
                    fehler = null
                } else if (seite.code() == 403) {
                    // Wer nicht (mehr) Mitglied ist, bekommt nichts — das nicht wie einen Netzfehler behandeln.
                    fehler = "Kein Zugriff auf diesen Verlauf."
                }
            } catch (e: Exception) {
                // Netzfehler: beim nächsten Durchlauf erneut versuchen.
            }
            // The pause follows each attempt, so the real interval is five seconds plus the
            // request time.
            delay(5000L)
        }
    }
    // Keyed on the count, so it fires only when posts are added or the list is replaced with a
    // different length; any failure of the animation is ignored.
    LaunchedEffect(beitraege.size) {
        // An empty list gives -1 and nothing scrolls.
        val ziel = beitraege.lastIndex
        if (ziel >= 0) runCatching { listenStand.animateScrollToItem(ziel) }
    }

    // `imePadding` lifts the whole column, input row included, above the keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        Kopfzeile(teamName.uppercase(), onZurueck)

        // `weight(1f)` gives the list all height that is left, which keeps the input row at the
        // bottom.
        LazyColumn(
            state = listenStand,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keyed by id, so each bubble keeps its remembered image while merges insert or
            // reorder posts.
            items(beitraege, key = { it.id }) { beitrag ->
                Beitragsblase(
                    apiService = apiService,
                    beitrag = beitrag,
                    onBildAntippen = { grossansicht = it },
                )
            }
        }

        fehler?.let {
            Text(it, color = dangerRed, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 14.dp))
        }

        // Wer gerade ein Foto anhängt, sieht es als Vorschau vor dem Senden.
        anhang?.let { datei ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decoded again only when the path or the file's modified time changes.
                val vorschau = rememberBild(datei)
                Box(
                    Modifier.size(44.dp).background(bgCard, RoundedCornerShape(6.dp)),
                ) {
                    vorschau?.let {
                        Image(
                            bitmap = it,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                Text(
                    "Foto angehängt",
                    style = MaterialTheme.typography.labelMedium,
                    color = textMuted,
                    modifier = Modifier.weight(1f).padding(start = 10.dp),
                )
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Foto entfernen",
                    tint = dangerRed,
                    modifier = Modifier
                        .size(30.dp)
                        .clickable {
                            // The file is deleted before the attachment is cleared, so a removed
                            // photo leaves nothing behind in `photos`.
                            datei.delete()
                            anhang = null
                        }
                        .padding(6.dp),
                )
            }
        }

        Row(
            Modifier.fillMaxWidth().background(bgCard).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = eingabe,
                onValueChange = { eingabe = it },
                placeholder = { Text("Nachricht ins Team …", style = MaterialTheme.typography.bodyMedium) },
                textStyle = MaterialTheme.typography.bodyMedium,
                colors = wachdienstFieldColors(),
                maxLines = 4,
                modifier = Modifier.weight(1f),
            )
            RundeAktion(Icons.Default.PhotoCamera, "Foto aufnehmen") {
                // Creates the folder if it is missing; if it already exists the result is ignored.
                val ordner = File(context.filesDir, "photos").apply { mkdirs() }
                // Named from the current time in milliseconds, so two shots give two different
                // files.
                val zieldatei = File(ordner, "nachricht-${System.currentTimeMillis()}.jpg")
                // Must be set before `launch`, because the result callback looks up the file here.
                wartendesFoto = zieldatei
                // The authority is the package name plus ".fileprovider"; `getUriForFile` throws
                // if no matching FileProvider covers this folder.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", zieldatei)
                kamera.launch(uri)
            }
            RundeAktion(Icons.AutoMirrored.Filled.Send, "Senden", laeuft = sendet) {
                // The button stays clickable while its spinner shows, so this check is what stops
                // a second send.
                if (sendet) return@RundeAktion
                // Trimmed, so input made only of spaces counts as empty.
                val text = eingabe.trim()
                // Taken once, so the file sent is the file deleted afterwards, even if `anhang`
                // changes during the request.
                val datei = anhang
                // Eine Nachricht ohne Text und ohne Foto wird nicht verschickt.
                if (text.isEmpty() && datei == null) return@RundeAktion
                sendet = true
                scope.launch {
                    try {
                        // The text part is always sent, even when empty for a photo-only post; the
                        // photo goes in a part named "photo", or no part at all when there is no
                        // attachment.
                        val antwort = apiService.sendeTeamNachricht(
                            teamId = teamId,
                            body = text.toRequestBody("text/plain".toMediaType()),
                            photo = datei?.let { file ->
                                MultipartBody.Part.createFormData(
                                    "photo",
                                    file.name,
                                    file.asRequestBody("image/jpeg".toMediaType()),
                                )
                            },
                        )
                        if (!antwort.isSuccessful) {
                            // Uses the reason that `grundAusAntwort` reads from the error body;
                            // when it gives null, a fixed message is shown.
                            fehler = grundAusAntwort(antwort.errorBody()?.string()) ?: "Senden fehlgeschlagen."
                            return@launch
                        }
                        // Input and attachment are cleared only after the server accepted the send,
                        // so a failed send keeps both for another try.
                        eingabe = ""
                        anhang = null
                        // The local photo is deleted only once the server has accepted it.
                        datei?.delete()
                        fehler = null
                        // Fetches at once so the user's own post shows up without waiting for the
                        // next poll, with the same id rule and merge as the loop.
                        val ab = beitraege.lastOrNull()?.id
                        val seite = apiService.teamNachrichten(teamId, ab)
                        // A failing status here is ignored, and the next poll fetches the posts
                        // again.
                        if (seite.isSuccessful) {
                            val neue = seite.body()?.data.orEmpty()
                            if (neue.isNotEmpty()) {
                                beitraege = if (ab == null) neue else zusammenfuehren(beitraege, neue)
                            }
                        }
                    } catch (e: Exception) {
                        // Shows the exception text, or a fixed message when it has none; text and
                        // photo stay for another try.
                        fehler = e.message ?: "Senden fehlgeschlagen."
                    } finally {
                        // Runs on success, on the early return and on exceptions alike, so the
                        // button always comes back.
                        sendet = false
                    }
                }
            }
        }
    }

    // Großansicht eines Anhangs.
    grossansicht?.let { url ->
        Dialog(onDismissRequest = { grossansicht = null }) {
            // Loaded anew with `gross = true`; until it arrives, the dialog shows only the close
            // text.
            val grossesBild = rememberNetzBild(apiService, url, gross = true)
            Column(
                Modifier.fillMaxWidth()
                    .background(dialogCard, RoundedCornerShape(14.dp))
                    .padding(12.dp),
            ) {
                grossesBild?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                Text(
                    "Schließen",
                    style = MaterialTheme.typography.titleSmall,
                    color = accentOrange,
                    modifier = Modifier.align(Alignment.CenterHorizontally).clickable {
                        grossansicht = null
                    }.padding(12.dp),
                )
            }
        }
    }
}

/** Aufsteigend nach Nummer, ohne Dubletten. */
private fun zusammenfuehren(bisher: List<TeamMessageDto>, neue: List<TeamMessageDto>): List<TeamMessageDto> =
    (bisher + neue).distinctBy { it.id }.sortedBy { it.id }

/**
 * Draws one post: the author's name, an optional photo box whose tap passes the URL up, the text
 * if it is not blank, and the time. Own posts have a fully opaque background and others 0.65
 * alpha.
 */
@Composable
private fun Beitragsblase(
    apiService: ApiService,
    beitrag: TeamMessageDto,
    onBildAntippen: (String) -> Unit,
) {
    // Keine getrennten Spalten für eigene und fremde Beiträge; eigene sind nur kräftiger hinterlegt.
    // Wer spricht, steht darüber.
    Column(
        Modifier
            .widthIn(max = 300.dp)
            .background(bgCard.copy(alpha = if (beitrag.eigene) 1f else 0.65f), RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        Text(
            beitrag.userName,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            color = accentOrange,
        )
        beitrag.photoUrl?.let { url ->
            val bild = rememberNetzBild(apiService, url)
            // Fixed at 240 by 180 dp, so the box holds its space and shows a tinted placeholder
            // while the image loads.
            Box(
                Modifier
                    .padding(top = 6.dp)
                    .size(width = 240.dp, height = 180.dp)
                    .background(outlineMuted.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                    .clickable { onBildAntippen(url) },
            ) {
                bild?.let {
                    Image(
                        bitmap = it,
                        contentDescription = "Foto",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        // Null or blank text is skipped, so a photo-only post has no empty text line.
        beitrag.body?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = Color.White,
                modifier = Modifier.padding(top = 6.dp))
        }
        // An unreadable timestamp gives an empty string, so only a blank line shows.
        Text(
            uhrzeit(beitrag.createdAt),
            style = MaterialTheme.typography.labelSmall,
            color = textMuted,
            modifier = Modifier.align(Alignment.End).padding(top = 4.dp),
        )
    }
}

/**
 * Draws a round 46 dp button: the corner radius of 23 dp is half the size, which makes it a
 * circle. The click stays active while `laeuft` shows the spinner, so callers must check for
 * themselves.
 */
@Composable
private fun RundeAktion(symbol: ImageVector, beschreibung: String, laeuft: Boolean = false, onKlick: () -> Unit) {
    Box(
        Modifier
            .padding(start = 8.dp)
            .size(46.dp)
            .background(accentOrange, RoundedCornerShape(23.dp))
            .clickable(onClick = onKlick),
        contentAlignment = Alignment.Center,
    ) {
        if (laeuft) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.Black)
        } else {
            Icon(symbol, beschreibung, tint = Color.Black, modifier = Modifier.size(21.dp))
        }
    }
}

/** Lädt ein Bild vom Server über die API. */
@Composable
private fun rememberNetzBild(apiService: ApiService, url: String, gross: Boolean = false): ImageBitmap? {
    // Keyed on `url` and `gross`, so a new image starts from null and never shows the previous
    // one.
    var bild by remember(url, gross) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url, gross) {
        // Loads off the main thread and stores whatever `ladeNetzBild` returns, null included.
        bild = withContext(Dispatchers.IO) { ladeNetzBild(apiService, url, gross = gross) }
    }
    return bild
}

/** Vorschau eines noch lokalen Fotos — stark verkleinert (inSampleSize 8). */
@Composable
private fun rememberBild(datei: File): ImageBitmap? = remember(datei.path, datei.lastModified()) {
    // Any decoding error gives null, and the preview box stays empty.
    runCatching {
        // A sample size of 8 reads every eighth pixel in each direction, for example 4000 by 3000
        // becomes 500 by 375.
        val opts = BitmapFactory.Options().apply { inSampleSize = 8 }
        BitmapFactory.decodeFile(datei.path, opts)?.asImageBitmap()
    }.getOrNull()
}

/**
 * Shows hours and minutes in the offset given in the string, not converted to the device zone;
 * text without an offset or unparsable text gives "".
 */
private fun uhrzeit(iso: String): String = runCatching {
    OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault("")

/** Verkleinert ein aufgenommenes Foto vor dem Versand. */
private fun fuerVersandVerkleinern(datei: File) {
    // Hands the file to the shared `fuerUploadVerkleinern` helper with 1280, the same helper used
    // elsewhere for uploads.
    datei.fuerUploadVerkleinern(1280)
}
