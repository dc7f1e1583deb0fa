/*
 * Callback object that, when invoked, puts its captured checkpoint into the shared editing state,
 * replacing any earlier value.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.model.AdminCheckpointDto

internal class PunktBearbeiten(
    private val punkt: AdminCheckpointDto,
    private val bearbeiten: MutableState<AdminCheckpointDto?>
) : () -> Unit {
    override fun invoke() {
        bearbeiten.value = punkt
    }
}
