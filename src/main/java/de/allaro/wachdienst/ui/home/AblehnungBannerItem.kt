package de.allaro.wachdienst.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Grid-Eintrag mit dem Ablehnungs-Banner; ein Klick öffnet die Warteschlange. */
internal fun ablehnungBannerItem(
  abgelehntNeu: State<Int>,
  showQueue: MutableState<Boolean>
): @Composable LazyGridItemScope.() -> Unit = {
  AblehnungBanner(anzahl = abgelehntNeu.value, onClick = { showQueue.value = true })
}
