/*
 * Runs the shift start as a suspend function value. It clocks in first. If the assignment lacks
 * the psa confirmation, it queues one and tries to send it. It then reads the vehicle handover
 * gate and calls exactly one of the two callbacks. Both the failure return and the normal end
 * clear starting and pendingAssignment, but only the failure path sets startFehler.
 */
package de.allaro.wachdienst.ui.revier

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.ShiftAssignmentDto
import de.allaro.wachdienst.data.model.ShiftVehicleDto
import de.allaro.wachdienst.data.model.ShiftVehicleResponse
import de.allaro.wachdienst.data.sync.SyncEngine
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

internal class SchichtStarten(
    private val apiService: ApiService,
    private val assignment: ShiftAssignmentDto,
    private val localStore: LocalStore,
    private val gson: Gson,
    private val onVehicleHandoverRequired: (Int, Int, String) -> Unit,
    private val onShiftStarted: (Int, String) -> Unit,
    private val starting: MutableState<Boolean>,
    private val pendingAssignment: MutableState<ShiftAssignmentDto?>,
    private val startFehler: MutableState<String?>,
    private val syncEngine: SyncEngine,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Taken before any network call, so the queued confirmation records the moment of the tap
        // rather than a time after clock-in.
        val userActionAt = OffsetDateTime.now().toString()
        // Arbeitszeit starten. Schlägt das fehl (offline oder Serverfehler),
        // startet die Schicht nicht. Konfliktfehler 409 bedeutet: läuft schon,
        // also zählt als gestartet.
        val eingestempelt = try {
            val antwort = apiService.clockIn(mapOf("device" to "App"))
            // Any other non-2xx code, or an exception caught below, gives false.
            antwort.isSuccessful || antwort.code() == 409
        } catch (e: Exception) {
            false
        }

        // Returns before the psa_check and vehicle steps, so neither callback fires.
        if (!eingestempelt) {
            starting.value = false
            pendingAssignment.value = null
            startFehler.value = "Die Arbeitszeit konnte nicht gestartet werden \u2013 bitte bei Empfang erneut versuchen. Die Schicht bleibt so lange ungestartet."
            return
        }

        // Die PSA-Bestätigung nur hochladen, wenn die Zuweisung sie noch nicht hat.
        if (!assignment.psaBestaetigt) {
            // The entry is tied to the assignment through targetId, and its payload holds only the
            // occurred_at timestamp.
            localStore.enqueue(
                "psa_check",
                0,
                gson.toJson(mapOf("occurred_at" to userActionAt)),
                targetId = assignment.id,
            )
            // Versuche direkt zu senden
            try {
                // Errors are swallowed, so a failed send never stops the start.
                syncEngine.sync()
            } catch (e: Throwable) {
            }
        }

        // Fahrzeug-Übergabe-Gate: vor dem Start muss ggf. erst das Dienstfahrzeug
        // übernommen werden.
        val fahrzeugAntwort: Response<ShiftVehicleResponse>? = try {
            apiService.schichtFahrzeug(assignment.id)
        } catch (e: Throwable) {
            null
        }

        // A thrown call, a non-2xx answer or an empty body all give a null gate, which counts as
        // no handover needed.
        val gate: ShiftVehicleDto? = if (fahrzeugAntwort != null && fahrzeugAntwort.isSuccessful) {
            fahrzeugAntwort.body()?.data
        } else {
            null
        }

        starting.value = false
        pendingAssignment.value = null
        // Example: required=true, satisfied=false and vehicleId=null call
        // onVehicleHandoverRequired(id, 0, name), while required=false goes straight to
        // onShiftStarted.
        if (gate != null && gate.required && !gate.satisfied) {
            onVehicleHandoverRequired(assignment.id, gate.vehicleId ?: 0, assignment.shift.name)
        } else {
            onShiftStarted(assignment.id, assignment.shift.name)
        }
    }
}
