/*
 * Holds one Boolean flag for each of nine features. Only revier, kfz and nachrichten default to
 * true, so any flag left out when constructing falls back to these defaults.
 */
package de.allaro.wachdienst.data.model

data class AppAccess(
    val intervention: Boolean = false,
    val revier: Boolean = true,
    val kfz: Boolean = true,
    val dienstplan: Boolean = false,
    val schichtplaner: Boolean = false,
    val nachrichten: Boolean = true,
    val teamChat: Boolean = false,
    val radio: Boolean = false,
    val admin: Boolean = false
)
