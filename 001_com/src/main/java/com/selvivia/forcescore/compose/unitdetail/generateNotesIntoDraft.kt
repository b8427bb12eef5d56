/*
 * Runs a suspending notes generator under a busy flag and replaces the draft with its result, with
 * the cursor at the end; if it throws, the exception's message, or a fallback when that is null,
 * becomes the error.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal suspend fun generateNotesIntoDraft(
    resolvedGenerate: suspend () -> String,
    isGenerating: MutableState<Boolean>,
    aiError: MutableState<String?>,
    draft: MutableState<TextFieldValue>,
) {
    isGenerating.value = true
    aiError.value = null
    try {
        val generated = resolvedGenerate()
        draft.value = TextFieldValue(generated, TextRange(generated.length))
    } catch (e: Exception) {
        aiError.value = e.message ?: "Generation failed"
    } finally {
        // This runs in finally, so the flag also clears after a failure.
        isGenerating.value = false
    }
}
