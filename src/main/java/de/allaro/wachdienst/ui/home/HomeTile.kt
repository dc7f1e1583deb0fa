package de.allaro.wachdienst.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Eine Kachel des Home-Bildschirms; [available] und [danger] steuern die
 * Darstellung, [onClick] ist optional.
 */
internal data class HomeTile(
    val label: String,
    val icon: ImageVector,
    val available: Boolean = true,
    val danger: Boolean = false,
    val onClick: (() -> Unit)? = null
)
