/*
 * Builds the Material colour scheme from the settings flows and wraps the content in it, so the
 * theme recomposes whenever the stored swatch id changes or any tint of the current light or dark
 * mode changes. A resolved swatch wins over the custom tints. Any colour that fails to parse falls
 * back to the stock Material default, and each on-colour is chosen for contrast.
 */
package com.selvivia.forcescore.compose.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.selvivia.forcescore.compose.components.parseHexColorOrNull
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.ThemeSwatch
import com.selvivia.forcesmodels.ThemeSwatches

/**
 * The app theme, set once around the window: Material colours from the swatch that
 * [ThemeSwatches] resolves for the stored swatch id (the custom tints of the settings when the id
 * is [ThemeSwatches.CUSTOM] or no swatch is offered), and the ForcesExtended* values for the
 * screens below.
 */
@Composable
fun ForcesAppTheme(
    settings: SettingsRepository,
    offers: List<ThemeSwatch> = emptyList(),
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val swatchId by settings.themeSwatch.collectAsState()
    val primaryTint by (if (darkTheme) settings.themePrimaryDarkTint else settings.themePrimaryLightTint).collectAsState()
    val secondaryTint by (if (darkTheme) settings.themeSecondaryDarkTint else settings.themeSecondaryLightTint).collectAsState()
    // An empty stored id is passed as null. When resolve yields no swatch, primary and secondary
    // come from the custom tints below.
    val swatch = ThemeSwatches.resolve(offers, swatchId.ifEmpty { null })?.colors(darkTheme)
    val base = if (darkTheme) darkColorScheme() else lightColorScheme()
    val primary = parseHexColorOrNull(swatch?.primary ?: primaryTint) ?: base.primary
    val secondary = parseHexColorOrNull(swatch?.secondary ?: secondaryTint) ?: base.secondary
    // Tertiary has no custom tint, so without a swatch it keeps the base scheme's tertiary.
    val tertiary = swatch?.tertiary?.let(::parseHexColorOrNull) ?: base.tertiary
    val scheme = base.copy(
        primary = primary, onPrimary = readableOn(primary),
        secondary = secondary, onSecondary = readableOn(secondary),
        tertiary = tertiary, onTertiary = readableOn(tertiary),
    )
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(
            LocalForcesExtendedColors provides ForcesExtendedColors(),
            LocalForcesExtendedFontInfo provides ForcesExtendedFontInfo(),
            LocalForcesExtendedLayout provides ForcesExtendedLayout(),
            content = content,
        )
    }
}

/**
 * Uses black on backgrounds brighter than half luminance and white otherwise: a luminance of 0.7
 * gets black, while 0.2 gets white.
 */
private fun readableOn(background: Color): Color = if (background.luminance() > 0.5f) Color.Black else Color.White
