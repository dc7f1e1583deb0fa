package de.allaro.wachdienst.ui.revier

import androidx.compose.runtime.MutableState
import com.google.maps.android.compose.CameraMoveStartedReason
import kotlinx.coroutines.flow.FlowCollector

/**
 * Beendet das Folgen, sobald der Nutzer die Karte per Geste bewegt
 * und gerade keine eigene Kamerafahrt läuft.
 */
internal class KameraBewegungsSammler(
    private val eigeneKamerafahrt: MutableState<Boolean>,
    private val folgen: MutableState<Boolean>
) : FlowCollector<CameraMoveStartedReason> {
    override suspend fun emit(grund: CameraMoveStartedReason) {
        // Only user gestures end following; moves started by the app or by animations leave it on,
        // as do gestures during an own camera move.
        if (grund == CameraMoveStartedReason.GESTURE && !eigeneKamerafahrt.value
        ) folgen.value = false
    }
}
