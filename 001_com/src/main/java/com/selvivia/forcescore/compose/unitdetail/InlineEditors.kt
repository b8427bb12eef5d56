/*
 * Holds the two inline editors of the unit detail screen. Each keeps its draft text in local
 * state, seeded from the saved value, and reports only through callbacks; the caller stores the
 * result and decides when an editor is shown. The name editor is closed by its caller, while the
 * notes editor asks to close itself through onEditingChange.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Edits a unit's custom name in place. Saving a blank name hands on "", which drops the custom
 * name so [defaultName] shows again.
 */
@Composable
fun InlineNameEditor(
    currentCustomName: String?,
    defaultName: String,
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on currentCustomName, so a newly saved name resets the draft. A null name starts an
    // empty field, with defaultName shown as the placeholder.
    var draft by remember(currentCustomName) { mutableStateOf(currentCustomName ?: "") }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            label = { Text("Custom name") },
            placeholder = { Text(defaultName) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onCancel) { Text("Cancel") }
            // The draft is trimmed, so leading and trailing spaces are never saved, and a name of
            // only spaces is saved as "".
            Button(onClick = { onSave(draft.trim()) }) { Text("Save") }
        }
    }
}

/**
 * A unit's notes: read-only text (or an "Add notes" button when there are none) until
 * [isEditing], then a text field with Save and Cancel.
 */
@Composable
fun InlineNotesEditor(
    currentNotes: String?,
    onSave: (String) -> Unit,
    isEditing: Boolean,
    onEditingChange: (Boolean) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        if (isEditing) {
            // The draft exists only while the editor is open, so Cancel drops unsaved text. It is
            // also reset whenever currentNotes changes.
            var draft by remember(currentNotes) { mutableStateOf(currentNotes ?: "") }
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                label = { Text("Notes") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { onEditingChange(false) }) { Text("Cancel") }
                // Notes are saved untrimmed, and an empty draft is passed as "" rather than null.
                // The editor closes after onSave returns.
                Button(onClick = { onSave(draft); onEditingChange(false) }) { Text("Save") }
            }
        } else if (!currentNotes.isNullOrBlank()) {
            Text(
                currentNotes,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            )
            TextButton(onClick = { onEditingChange(true) }) { Text("Edit notes") }
        } else {
            TextButton(onClick = { onEditingChange(true) }) { Text("Add notes") }
        }
    }
}
