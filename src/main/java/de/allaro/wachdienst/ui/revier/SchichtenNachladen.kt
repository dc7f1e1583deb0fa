/*
 * Reloads the shift list by handing all nine states and services to schichtenScreenLaden, which
 * does the actual loading. As a suspend function value, it fits wherever a suspend
 * (CoroutineScope) -> Unit is expected, and it ignores the scope.
 */
package de.allaro.wachdienst.ui.revier

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.ShiftAssignmentDto
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope

internal class SchichtenNachladen(
    private val apiService: ApiService,
    private val loading: MutableState<Boolean>,
    private val laedtNach: MutableState<Boolean>,
    private val assignments: MutableState<List<ShiftAssignmentDto>>,
    private val standVon: MutableState<LocalTime?>,
    private val veraltet: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val localStore: LocalStore,
    private val gson: Gson,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes zeigeLadeFeedback=false. How loading and laedtNach respond to that is decided
        // inside schichtenScreenLaden, not here.
        schichtenScreenLaden(
            apiService = apiService,
            loading = loading,
            laedtNach = laedtNach,
            assignments = assignments,
            standVon = standVon,
            veraltet = veraltet,
            errorMessage = errorMessage,
            localStore = localStore,
            gson = gson,
            zeigeLadeFeedback = false,
        )
    }
}
