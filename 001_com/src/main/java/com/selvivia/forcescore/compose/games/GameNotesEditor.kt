/*
 * Shows a multi-line notes field inside a Column. The text, cursor and placeholder take the
 * theme's notes colour, and the font is monospace or the body font depending on the theme's font
 * info. Each edit goes to onBodyChange, and the field only shows a change once the caller passes
 * the new text back as notesBody.
 */
package com.selvivia.forcescore.compose.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.theme.forcesExtendedFontInfo

/**
 * Shared notes text field, styled with the theme's notes colour and
 * (optionally monospaced) notes font. The caller owns the text state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharedGameNotesEditorFields(
    notesBody: String,
    onBodyChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    fieldModifier: Modifier = Modifier,
) {
    val forcesExtendedColors = MaterialTheme.forcesExtendedColors
    // When the theme gives no notes colour, onSurface is used instead, so the placeholder's
    // half-alpha copy below always has a colour to start from.
    val notesColor = forcesExtendedColors.notes ?: MaterialTheme.colorScheme.onSurface
    val forcesExtendedFontInfo = MaterialTheme.forcesExtendedFontInfo
    // If notesMonospaced is false, the family comes from bodyMedium, and that family may itself be
    // null, so the text style falls back to its default font.
    val notesFontFamily = if (forcesExtendedFontInfo.notesMonospaced) {
        FontFamily.Monospace
    } else {
        MaterialTheme.typography.bodyMedium.fontFamily
    }

    // modifier styles the Column as a whole, while fieldModifier styles only the TextField, with
    // fillMaxWidth added after whatever fieldModifier the caller passes in.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // With minLines set to 5, the field is at least five lines tall even when empty. Both
        // container colours are the background colour, so only the indicator line changes when
        // focus changes.
        TextField(
            value = notesBody,
            onValueChange = onBodyChange,
            modifier = fieldModifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                fontFamily = notesFontFamily
            ),
            placeholder = {
                Text(
                    text = "Add notes about this game...",
                    color = notesColor.copy(alpha = 0.5f)
                )
            },
            supportingText = {},
            singleLine = false,
            minLines = 5,
            colors = TextFieldDefaults.colors(
                focusedTextColor = notesColor,
                unfocusedTextColor = notesColor,
                focusedContainerColor = MaterialTheme.colorScheme.background,
                unfocusedContainerColor = MaterialTheme.colorScheme.background,
                cursorColor = notesColor,
                focusedIndicatorColor = MaterialTheme.colorScheme.primary,
                unfocusedIndicatorColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
            )
        )
    }
}
