/*
 * Shows start and end date fields side by side, each opening a date picker. When the start
 * changes, the end is kept from falling before it.
 */
package de.allaro.wachdienst.ui.dienstplan

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.AbwesenheitZeitraum(
    context: Context,
    von: MutableState<String?>,
    bis: MutableState<String?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        DatumFeld("Von", von.value, Modifier.weight(1f)) {
            datumWaehlen(context, von.value) { gewaehlt ->
                von.value = gewaehlt
                val ende = bis.value
                // Compares the date strings as text: a new start after the end, or with no end
                // yet, moves the end onto the start day.
                if (ende == null || ende < gewaehlt) bis.value = gewaehlt
            }
        }
        DatumFeld("Bis", bis.value, Modifier.weight(1f)) {
            // The picker opens at the end date, or at the start when no end is set.
            datumWaehlen(context, bis.value ?: von.value) { gewaehlt ->
                bis.value = gewaehlt
            }
        }
    }

}
