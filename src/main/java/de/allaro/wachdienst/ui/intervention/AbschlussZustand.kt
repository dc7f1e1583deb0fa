package de.allaro.wachdienst.ui.intervention

/** Übertragungszustand beim Abschluss eines Einsatzes. */
private enum class AbschlussZustand { UEBERTRAGEN, ABGEWIESEN, UNTERWEGS }
