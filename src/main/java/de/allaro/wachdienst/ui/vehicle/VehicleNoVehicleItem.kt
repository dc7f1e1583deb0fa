package de.allaro.wachdienst.ui.vehicle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.allaro.wachdienst.ui.theme.DangerRed
import de.allaro.wachdienst.ui.theme.TextMuted

// List footer offering to report that no vehicle can be taken over
private fun vehicleNoVehicleItem(onNoVehicle: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    Text(
        "Kein Fahrzeug verfügbar?",
        fontSize = 13.sp,
        color = TextMuted,
        modifier = Modifier.padding(top = 12.dp)
    )
    Text(
        "Übernahme nicht möglich melden",
        fontWeight = FontWeight.SemiBold,
        color = DangerRed,
        modifier = Modifier
            .padding(top = 4.dp)
            .clickable(onClick = { onNoVehicle() })
    )
}
