package de.allaro.wachdienst.ui.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Kopfzeile eines Tages im Schichtplan mit dem ausgeschriebenen deutschen Datum.
 */
internal class DayHeaderItem(
    private val tag: LocalDate
) {
    /**
     * The item parameter is never read; only the date held by the instance decides the text.
     */
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        // Locale.GERMAN gives German day and month names, for example 2024-03-04 becomes "Montag,
        // 4. März 2024".
        val name = tag.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", Locale.GERMAN))
        Text(text = name, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 6.dp, bottom = 2.dp))
    }
}
