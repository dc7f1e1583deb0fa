package de.allaro.wachdienst.ui.revier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Abschnittsinhalt: eine Datenzeile je Paar aus Bezeichnung und Wert. */
internal fun datenZeilenInhalt(daten: List<Pair<String, String>>): @Composable ColumnScope.() -> Unit = {
    for ((label, wert) in daten) {
        // Rows appear in list order; an empty list renders nothing, not even a placeholder.
        DatenZeile(label, wert)
    }
}
