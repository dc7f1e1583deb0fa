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
  SyncQueueBanner(pendingCount = pendingCount.value, fremderBesitzer = fremderBesitzer.value,
      onClick = { showQueue.value = true })
}
