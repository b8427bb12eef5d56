/*
 * Stores a legacy theme value straight in the settings store and checks how SettingsRepository
 * splits it. It then renders ForcesAppTheme and reads the colour scheme it builds. The finally
 * block resets the three keys the test touches.
 */
package com.selvivia.forcescore.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import com.selvivia.forcescore.compose.theme.ForcesAppTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule

/** The stored theme settings and the app theme built from them. */
class SettingsThemeTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun legacyThemeIsSplitIntoThemeAndSwatchAndTheAppThemeTakesTheStoredTint() {
        val store = SettingsStore()
        store.setString("options.theme", "Catppuccin Mocha")
        try {
            val settings = SettingsRepository()
            assertEquals("IDE" to "catppuccin", settings.theme.value to settings.themeSwatch.value)
            // A second, new repository also reads "IDE" from the store.
            assertEquals("IDE", SettingsRepository().theme.value)

            // No swatch is offered on the desktop, so the custom tint is the primary colour.
            settings.setThemePrimaryLightTint("#336699")
            var colors: Pair<Color, Color>? = null
            // The colours can only be read inside the composition, so they are captured there and
            // checked after waitForIdle.
            compose.setContent { ForcesAppTheme(settings, darkTheme = false) { colors = MaterialTheme.colorScheme.run { primary to onPrimary } } }
            compose.waitForIdle()
            // "#336699" becomes the opaque colour 0xFF336699, with white drawn on it.
            assertEquals(Color(0xFF336699) to Color.White, colors)
        } finally {
            store.setString("options.theme", "default")
            store.setString("options.themeSwatch", "")
            store.setString("options.themePrimaryLightTint", "")
        }
    }
}
