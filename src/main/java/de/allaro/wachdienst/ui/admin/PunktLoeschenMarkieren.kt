/*
 * Callback object that, when invoked, stores its captured checkpoint in the shared to-be-deleted
 * state, overwriting any earlier entry.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.model.AdminCheckpointDto

internal class PunktLoeschenMarkieren(
    private val punkt: AdminCheckpointDto,
    private val zuLoeschen: MutableState<AdminCheckpointDto?>
) : () -> Unit {
    override fun invoke() {
        zuLoeschen.value = punkt
    }
}
