package de.allaro.wachdienst.ui.intervention

/** Welches Overlay (Befund oder Unterschrift) gerade sichtbar ist. */
private enum class Overlay { NONE, FINDING, SIGNATURE }
