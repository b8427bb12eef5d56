/*
 * Collects emitted thumbnail maps, looks up this unit row by its normalized name and writes the
 * match's bytes into shared Compose state.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.runtime.MutableState

import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.thumbnails.UnitThumbnail

import kotlinx.coroutines.flow.FlowCollector

internal class ThumbnailCollector(val unitData: UnitRowData, val thumbnailData: MutableState<ByteArray?>): FlowCollector<Map<String, UnitThumbnail>>
{
    override suspend fun emit(value: Map<String, UnitThumbnail>)
    {
        val unitThumbnail = value[UnitThumbnail.normalizeName(unitData.name)]
        // Anything but a FOUND entry, including a missing key, clears the state to null.
        thumbnailData.value = if(unitThumbnail!=null && unitThumbnail.status==
                                 ThumbnailStatus.FOUND
                                ) unitThumbnail.thumbnailData else null
    }
}
