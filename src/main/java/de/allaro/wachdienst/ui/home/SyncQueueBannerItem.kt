package de.allaro.wachdienst.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Grid-Eintrag mit dem Sync-Banner; ein Klick öffnet die Warteschlange. */
internal fun syncQueueBannerItem(
  pendingCount: State<Int>,
  fremderBesitzer: State<String?>,
  showQueue: MutableState<Boolean>
): @Composable LazyGridItemScope.() -> Unit = {
  val count: Int = pendingCount.value
  val besitzer: String? = fremderBesitzer.value
  SyncQueueBanner(pendingCount = count, fremderBesitzer = besitzer,
      onClick = { showQueue.value = true })
}
