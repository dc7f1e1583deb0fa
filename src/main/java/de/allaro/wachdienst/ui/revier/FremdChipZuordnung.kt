/*
 * Binds a foreign chip to a checkpoint and then records the scan, used as a no-argument callback.
 * On invocation it closes the assignment dialog and consumes the pending chip IDs. It then
 * launches a coroutine that asks the server to link the first ID to this checkpoint. Only a
 * successful response leads to submitScan, which gets all the captured patrol and UI state. Any
 * other outcome writes a reason into errorMessage instead.
 */
package de.allaro.wachdienst.ui.revier

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.Gson

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.CheckpointDto
import de.allaro.wachdienst.data.model.PatrolDetailDto
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.ui.admin.grundAusAntwort

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ordnet die erste fremde Chip-Kennung dem Kontrollpunkt zu und reicht
 * den Scan danach ein; scheitert die Zuordnung, wird der Grund angezeigt.
 */
internal class FremdChipZuordnung(
    private val scope: CoroutineScope,
    private val zuordnenOffen: MutableState<Boolean>,
    private val fremderChipKennungen: MutableState<List<String>?>,
    private val punkt: CheckpointDto,
    private val apiService: ApiService,
    private val patrolId: Int,
    private val fensterErfuellt: Boolean,
    private val scannedIds: Set<Int>,
    private val pausiert: Boolean,
    private val detail: PatrolDetailDto,
    private val sortedCheckpoints: List<CheckpointDto>,
    private val localStore: LocalStore,
    private val gson: Gson,
    private val einteilungId: Int?,
    private val context: Context,
    private val onScannedChange: (Set<Int>) -> Unit,
    private val onAbmelden: () -> Unit,
    private val errorMessage: MutableState<String?>,
    private val processingCheckpointId: MutableState<Int?>,
    private val letzterScanMs: MutableState<Long>,
    private val sitzungsScanZeiten: MutableState<Map<Int, String>>,
    private val syncEngine: SyncEngine,
    private val onCompleted: () -> Unit,
    private val completed: MutableState<Boolean>,
    private val pausenSekunden: Int,
    private val eigenePausenSekunden: Int,
    private val pauseSeit: Long,
    private val runId: Int?,
    private val abschlussRest: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        zuordnenOffen.value = false
        val kennungen = fremderChipKennungen.value
        // The pending list is cleared before the coroutine starts, so a repeated invocation finds
        // null and returns without sending a second assignment.
        fremderChipKennungen.value = null
        // A null or empty list ends here, after the dialog has already been closed. Only the first
        // ID is used even if several were collected.
        val kennung = kennungen?.firstOrNull() ?: return
        scope.launch {
            // runCatching turns a thrown exception, such as a network failure, into a null answer,
            // which then takes the error branch.
            val antwort = runCatching {
                apiService.tagZuordnen(patrolId, punkt.id, kennung)
            }.getOrNull()
            // A response outside the success range also takes the error branch.
            if (antwort?.isSuccessful == true) {
                submitScan(fensterErfuellt, scannedIds, pausiert, detail, sortedCheckpoints, localStore, gson, einteilungId, patrolId, context, onScannedChange, scope, onAbmelden, errorMessage, processingCheckpointId, letzterScanMs, sitzungsScanZeiten, syncEngine, onCompleted, completed, pausenSekunden, eigenePausenSekunden, pauseSeit, runId, abschlussRest, punkt, null, null)
            } else {
                // The reason comes from the server's error body. With no response at all, as after
                // an exception, the fixed no-connection text is shown.
                val grund = antwort?.errorBody()?.string()?.let { grundAusAntwort(it) }
                    ?: "Zuordnen nicht möglich - keine Verbindung zum Server."
                errorMessage.value = grund
            }
        }
    }
}
