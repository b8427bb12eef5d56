/*
 * Turns each emitted thumbnail map into Compose state for one unit, and every emission overwrites
 * that state.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import kotlinx.coroutines.flow.FlowCollector

// Publishes the thumbnail bytes for unitName when one was found, otherwise null.
internal class ThumbnailCollector(
    private val unitName: String,
    private val thumbnailData: androidx.compose.runtime.MutableState<ByteArray?>,
) : FlowCollector<Map<String, UnitThumbnail>> {
    override suspend fun emit(value: Map<String, UnitThumbnail>) {
        // Looks up by UnitThumbnail.normalizeName(unitName), not the raw name; a missing entry
        // yields null.
        val thumb = value[UnitThumbnail.normalizeName(unitName)]
        // Any status other than FOUND clears the state to null, so an earlier image does not stay
        // shown.
        thumbnailData.value = if (thumb?.status == ThumbnailStatus.FOUND) {
            thumb.thumbnailData
        } else {
            null
        }
    }
}
