/*
 * Renders a full-screen selection list. At the top is a header bar with a title and a red close
 * box, followed by an orange divider. Below that is either an empty-state message or a scrolling
 * list of grouped entries. The function holds no state of its own, so what it shows follows the
 * groups passed in on each recomposition. Tapping an entry passes that entry to onSelect, and
 * tapping the close box calls onClose.
 */
package de.allaro.wachdienst.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.bgDark
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted

/**
 * The caller's modifier applies only to the outer column. The emptyText message is shown only when
 * the groups list itself is empty.
 */
@Composable
fun AuswahlScreen(
    groups: List<AuswahlGroup>,
    onSelect: (AuswahlItem) -> Unit,
    onClose: () -> Unit,
    emptyText: String = "Keine Einträge vorhanden.",
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(bgCard)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "AUSWAHL",
                color = textMain,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
            // The clip comes before the background and clickable, so both the red fill and the
            // touch ripple follow the 10 dp rounded corners of the fixed 56 by 44 dp box.
            Box(
                modifier = Modifier
                    .size(width = 56.dp, height = 44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(dangerRed)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "X",
                    color = textMain,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        HorizontalDivider(thickness = 2.dp, color = accentOrange)

        // Only an empty group list shows the message. If groups is non-empty but every group has
        // no items, the list still renders the group headers, with no rows under them.
        if (groups.isEmpty()) {
            Text(
                text = emptyText,
                modifier = Modifier.padding(24.dp),
                color = textMuted
            )
        } else {
            // The list fills the space left below the header and divider, on the dark background.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(bgDark)
            ) {
                // Group titles must be distinct, because each header's lazy key is built from its
                // title alone and LazyColumn requires unique keys. The header shows the title
                // upper-cased, but the key uses it as given.
                groups.forEach { group ->
                    item(key = "group-${group.title}") {
                        Text(
                            text = group.title.uppercase(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(bgCard)
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            color = accentOrange,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    }
                    // Entry rows are not keyed, so they are identified by their position. Each row
                    // looks up its entry by index in group.items.
                    items(group.items.size) { idx ->
                        val item = group.items[idx]
                        // Clickable is applied before padding, so the whole padded row, including
                        // the 18 dp vertical padding, responds to taps.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(item) }
                                .padding(horizontal = 16.dp, vertical = 18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The optional icon is a string rendered as text. When it is null, the
                            // label starts directly at the 16 dp left padding.
                            item.icon?.let {
                                Text(
                                    text = it,
                                    modifier = Modifier.padding(end = 12.dp),
                                    fontSize = 20.sp
                                )
                            }
                            // Weight 1f gives the label all the remaining width, which pushes the
                            // arrow to the right edge. Highlighted entries are drawn in
                            // accentOrange instead of textMain.
                            Text(
                                text = item.label,
                                modifier = Modifier.weight(1f),
                                color = if (item.highlighted) accentOrange else textMain,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            // A null contentDescription marks the arrow as decorative, so
                            // accessibility services skip it.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                contentDescription = null,
                                tint = textMain
                            )
                        }
                        // The divider sits inside the same lazy item as the row. It therefore
                        // follows every entry, including the last one of each group.
                        HorizontalDivider(thickness = 1.dp, color = bgCard)
                    }
                }
                // Trailing space below the last entry
                item {
                    // This spacer is added once, after all groups, so the last entry can scroll
                    // clear of the screen's bottom edge.
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }
}
