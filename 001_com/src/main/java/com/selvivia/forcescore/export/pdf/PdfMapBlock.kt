package com.selvivia.forcescore.export.pdf

import com.selvivia.forcesmodels.missions.W40k11eDeploymentPattern

/**
 * @property [pattern] Vector descriptor for [PdfMapSource.VECTOR_11E].
 * @property [assetFileName] Asset path populated for [PdfMapSource.BUNDLED_ASSET].
 * @property [imageUrl] Remote image URL populated for [PdfMapSource.REMOTE_URL].
 * @property [aspectRatio] Block height = width / aspectRatio; defaults to 60/44.
 * @property [fallbackText] Text shown when the map image is unavailable.
 */
data class PdfMapBlock(
    val source: PdfMapSource,
    val title: String,
    val pattern: W40k11eDeploymentPattern? = null,
    val assetFileName: String? = null,
    val imageUrl: String? = null,
    val aspectRatio: Float = 60f / 44f,
    val fallbackText: PdfStyledText,
)
