/*
 * Wraps a list of entries; `abmelden` is false unless passed explicitly.
 */
package de.allaro.wachdienst.data.model

data class ArbeitszeitHinweiseResponse(val data: List<ArbeitszeitHinweisDto>, val abmelden: Boolean = false)
