/*
 * Defines the app's fixed dark palette as top-level colors, applies a subset of them as a Material
 * 3 dark color scheme through WachdienstTheme, and provides two text-field color sets: transparent
 * underline fields and outlined fields on the input background. Lowercase aliases repeat some
 * palette entries under their own JVM getter names, so screens can use either spelling without a
 * getter clash.
 */
package de.allaro.wachdienst.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Eigene, durchgehend dunkle Palette.

/** Fensterhintergrund — fast Schwarz. */
val BgDark = Color(0xFF0B0B0D)
/** Card-Hintergrund. */
val BgCard = Color(0xFF1C1C1F)
/** Formular-Eingabefelder. */
val BgInput = Color(0xFF1C1C1F)
/** Haupt-Text. */
val TextMain = Color(0xFFFFFFFF)
/** Sekundärtext, Labels. */
val TextMuted = Color(0xFF8E8E93)
/** Orangefarbener Akzent. */
val AccentOrange = Color(0xFFFF9500)
/** Akzent für Primäraktionen. */
val PrimaryAccent = AccentOrange
/** Gleich [AccentOrange]. */
val LoginAccent = AccentOrange
/** Fehlermeldungen. */
val DangerRed = Color(0xFFFF453A)
/** Dialog-Karten. */
val DialogCard = Color(0xFF2C2C2E)
/** Neutral grauer Dialog-Hintergrund. */
val DialogNeutral = Color(0xFF3A3A3C)
/** Kräftige Outline-Farbe. */
val OutlineStrong = Color(0xFF6B6B70)
/** Dezente Outline-Farbe. */
val OutlineMuted = Color(0xFF48484A)
/** Erfolgsfarbe. */
val SuccessGreen = Color(0xFF4CAF50)
/** Blauer Info-Akzent (Sekundärfarbe des Schemas). */
val InfoBlue = Color(0xFF0288D1)
/** Blau für Navigations-Elemente. */
val NavigationBlue = Color(0xFF2F6FED)

/** Magenta für Checkpoints. */
val CheckpointMagenta = Color(0xFFE91E8C)

/**
 * Only these roles are set. Every other role keeps the darkColorScheme default. onPrimary is black
 * so that text stays readable on the orange primary. surfaceVariant uses BgInput, which has the
 * same value as BgCard, so the two surfaces look identical.
 */
private val WachdienstColorScheme = darkColorScheme(
    primary = PrimaryAccent,
    onPrimary = Color.Black,
    secondary = InfoBlue,
    surface = BgCard,
    onSurface = TextMain,
    onSurfaceVariant = TextMuted,
    surfaceVariant = BgInput,
    background = BgDark,
    onBackground = TextMain,
    error = DangerRed,
)

/**
 * Wraps content in the app's color scheme. Typography is not defined here.
 */
@Composable
fun WachdienstTheme(content: @Composable () -> Unit) {
    // MaterialTheme.typography is read from the surrounding composition, so the typography is
    // inherited from any outer theme, or is the Material default if there is none.
    MaterialTheme(
        colorScheme = WachdienstColorScheme,
        typography = MaterialTheme.typography,
        content = content,
    )
}

/**
 * Einheitliche Unterstrich-Felder (transparenter Hintergrund, eine Linie).
 */
@Composable
fun wachdienstUnderlineFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedTextColor = TextMain,
    unfocusedTextColor = TextMain,
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    disabledContainerColor = Color.Transparent,
    focusedIndicatorColor = TextMuted,
    unfocusedIndicatorColor = TextMuted.copy(alpha = 0.5f),
    cursorColor = TextMain,
    focusedLeadingIconColor = TextMain,
    unfocusedLeadingIconColor = TextMain,
    focusedPlaceholderColor = TextMuted,
    unfocusedPlaceholderColor = TextMuted,
)

/** Formularfelder mit Rahmen. */
@Composable
fun wachdienstFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = BgInput,
    unfocusedContainerColor = BgInput,
    disabledContainerColor = BgInput,
    focusedBorderColor   = PrimaryAccent,
    unfocusedBorderColor = TextMuted.copy(alpha = 0.4f),
    cursorColor          = PrimaryAccent,
    focusedLabelColor    = PrimaryAccent,
    unfocusedLabelColor  = TextMuted,
    focusedTrailingIconColor   = PrimaryAccent,
    unfocusedTrailingIconColor = TextMuted,
)

// Die Bildschirme importieren die Palette unter kleingeschriebenen Namen (eigener JVM-Name, damit die
// Getter nicht mit denen der Großschreibung zusammenfallen).
@get:JvmName("bgDark") val bgDark = BgDark
/**
 * Each alias is initialized from its uppercase constant and holds the same Color. Only this subset
 * has aliases; colors such as OutlineStrong or NavigationBlue are reachable only by their
 * uppercase names.
 */
@get:JvmName("bgCard") val bgCard = BgCard
@get:JvmName("bgInput") val bgInput = BgInput
@get:JvmName("textMain") val textMain = TextMain
@get:JvmName("textMuted") val textMuted = TextMuted
@get:JvmName("accentOrange") val accentOrange = AccentOrange
@get:JvmName("loginAccent") val loginAccent = LoginAccent
@get:JvmName("dangerRed") val dangerRed = DangerRed
@get:JvmName("dialogCard") val dialogCard = DialogCard
@get:JvmName("outlineMuted") val outlineMuted = OutlineMuted
/**
 * Last alias. The alarmRed that follows is a separate red, not an alias of DangerRed, and it has
 * no uppercase counterpart.
 */
@get:JvmName("successGreen") val successGreen = SuccessGreen
/** Alarm- und Löschaktionen. */
val alarmRed = Color(0xFFD32F2F)
