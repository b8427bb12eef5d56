/*
 * Runs a suspending name generator while raising a busy flag, writes any non-null result into the
 * draft, and shows a fixed retry message if the generator throws.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal suspend fun generateNameIntoDraft(
    resolvedGenerateName: suspend () -> String?,
    isGenerating: MutableState<Boolean>,
    generateError: MutableState<String?>,
    draft: MutableState<TextFieldValue>
) {
    isGenerating.value = true
    generateError.value = null
    try {
        val generated = resolvedGenerateName()
        // A null result leaves the current draft untouched.
        if (generated != null) {
            // The collapsed range puts the cursor at the end, so "Orks" gives a cursor at 4.
            draft.value = TextFieldValue(generated, TextRange(generated.length))
        }
    } catch (e: Exception) {
        generateError.value = "Couldn't generate a name. Tap to retry."
    } finally {
        // This runs in finally, so the flag resets after success, null and failure alike.
        isGenerating.value = false
    }
}
