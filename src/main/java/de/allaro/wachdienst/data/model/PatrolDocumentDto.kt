/*
 * Holds a document's kind, label and name; available is false unless set at construction.
 */
package de.allaro.wachdienst.data.model

data class PatrolDocumentDto(
    val kind: String,
    val label: String,
    val name: String,
    val available: Boolean = false
)
