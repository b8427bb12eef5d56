package com.selvivia.forcescore.compose.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.luminance

/**
 * Non-Material3 design tokens, exposed as CompositionLocals so
 * composables don't need to thread them down manually.
 *
 * Read via `MaterialTheme.forcesExtendedColors` (and the font info / layout
 * counterparts) from inside any composable.
 */
val LocalForcesExtendedColors = staticCompositionLocalOf { ForcesExtendedColors() }
/**
 * Static locals recompose the whole subtree when the provided value changes, rather than tracking
 * individual readers.
 */
val LocalForcesExtendedFontInfo = staticCompositionLocalOf { ForcesExtendedFontInfo() }
val LocalForcesExtendedLayout = staticCompositionLocalOf { ForcesExtendedLayout() }

/**
 * Whether the active appearance scheme is dark, derived from the
 * background's luminance.
 */
@Composable
@ReadOnlyComposable
fun forcesThemeIsDark(): Boolean =
    androidx.compose.material3.MaterialTheme.colorScheme.background.luminance() < 0.5f

/**
 * Outside any provider this returns the default ForcesExtendedColors(), not an error.
 */
val androidx.compose.material3.MaterialTheme.forcesExtendedColors: ForcesExtendedColors
    @Composable @ReadOnlyComposable get() = LocalForcesExtendedColors.current

val androidx.compose.material3.MaterialTheme.forcesExtendedFontInfo: ForcesExtendedFontInfo
    @Composable @ReadOnlyComposable get() = LocalForcesExtendedFontInfo.current

val androidx.compose.material3.MaterialTheme.forcesExtendedLayout: ForcesExtendedLayout
    @Composable @ReadOnlyComposable get() = LocalForcesExtendedLayout.current
