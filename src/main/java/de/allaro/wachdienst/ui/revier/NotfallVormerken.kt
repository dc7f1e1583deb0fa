package de.allaro.wachdienst.ui.revier

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.model.CheckpointDto

/**
 * Leert den Notfallgrund und merkt den Kontrollpunkt für die Notfallmeldung vor.
 */
internal class NotfallVormerken(
    private val checkpoint: CheckpointDto,
    private val notfallGrund: MutableState<String>,
    private val notfallFuer: MutableState<CheckpointDto?>,
) : () -> Unit {
    override fun invoke() {
        // The reason is cleared first so the emergency dialog for this checkpoint opens empty
        // instead of showing text left over from an earlier report.
        notfallGrund.value = ""
        // A non-null value makes the screen show the emergency dialog for this checkpoint.
        notfallFuer.value = checkpoint
    }
}
