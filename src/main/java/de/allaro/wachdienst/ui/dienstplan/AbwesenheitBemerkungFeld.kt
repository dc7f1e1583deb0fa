package de.allaro.wachdienst.ui.dienstplan

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import de.allaro.wachdienst.ui.theme.wachdienstFieldColors

@Composable
internal fun LazyItemScope.AbwesenheitBemerkungFeld(
    bemerkung: MutableState<String>,
) {
    // Holds raw input, trailing spaces included; trimming happens only when the request is sent,
    // and an empty remark still goes out.
    OutlinedTextField(
        value = bemerkung.value,
        onValueChange = { bemerkung.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = true,
        textStyle = MaterialTheme.typography.bodySmall,
        placeholder = { Text("Bemerkung (optional)") },
        colors = wachdienstFieldColors(),
    )
}
