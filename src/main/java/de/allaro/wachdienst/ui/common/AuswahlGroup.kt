package de.allaro.wachdienst.ui.common

/** Eine Gruppe (Abschnitt) von [AuswahlItem]s mit Überschrift. */
data class AuswahlGroup(val title: String, val items: List<AuswahlItem>)
