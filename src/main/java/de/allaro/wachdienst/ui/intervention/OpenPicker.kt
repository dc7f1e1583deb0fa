package de.allaro.wachdienst.ui.intervention

/** Welche Auswahl (Objekt oder Grund) gerade offen ist. */
private enum class OpenPicker { NONE, SITE, REASON }
