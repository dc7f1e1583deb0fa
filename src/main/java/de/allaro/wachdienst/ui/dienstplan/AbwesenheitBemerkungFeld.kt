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
private fun LazyItemScope.AbwesenheitBemerkungFeld(
    bemerkung: MutableState<String>,
) {
    // Holds raw input, trailing spaces included; trimming and mapping blank text to null happen
    // only when the request is sent.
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
