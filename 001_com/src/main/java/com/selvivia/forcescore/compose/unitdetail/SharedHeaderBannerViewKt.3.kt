package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailSize
import com.selvivia.forcescore.compose.thumbnails.SharedUnitThumbnailView
import com.selvivia.forcescore.settings.ThumbnailSize

/**
 * Shows a unit's thumbnail in a full-width banner that calls onTap when tapped; a null
 * thumbnailShape is passed straight through to the thumbnail view.
 */
@Composable
private fun ExpandedThumbnailBanner(
    thumbnailData: ByteArray,
    unitName: String,
    thumbnailShape: Shape? = null,
    onTap: () -> Unit,
) {
    // Padding comes before clickable, so the background fills the whole row but only the area
    // inside the 8dp inset reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .clickable { onTap() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SharedUnitThumbnailView(
            thumbnailData = thumbnailData,
            unitName = unitName,
            size = ThumbnailSize.XLarge,
            thumbnailShape = thumbnailShape,
            isExpanded = true,
            // Base preview size scaled by the user's unit-detail thumbnail setting
            customSize = ExpandedPreviewBaseSize * LocalUnitThumbnailSize.current.unitDetailScale
        )
    }
}

/**
 * Pencil icon with tooltip for editing a unit name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditNamePencilIcon(
    onClick: () -> Unit,
    iconSize: Dp = 16.dp,
    modifier: Modifier = Modifier
) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text("Edit name") } },
        state = rememberTooltipState()
    ) {
        // The caller's modifier is applied before size and clickable, so the tap target matches
        // iconSize (16dp unless overridden). The content description matches the tooltip text for
        // screen readers.
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit name",
            modifier = modifier.size(iconSize).clickable(onClick = onClick),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
