package de.allaro.wachdienst.ui.intervention

/** Welche Auswahl (Objekt oder Grund) gerade offen ist. */
internal enum class OpenPicker { NONE, SITE, REASON }
