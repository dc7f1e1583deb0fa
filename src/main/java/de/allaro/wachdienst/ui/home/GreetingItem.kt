package de.allaro.wachdienst.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Grid-Eintrag mit der Begrüßung des angemeldeten Nutzers. */
internal fun greetingItem(
  userName: MutableState<String>
): @Composable LazyGridItemScope.() -> Unit = {
  GreetingPill(userName.value)
}
