/*
 * Draws a small thumbnail for a roster selection, choosing between a bundled static icon and
 * fetched image bytes. It finds the selection's primary category and asks
 * ThumbnailStaticIconConfig for an icon. If that icon resolves to a drawable, it draws only a 32dp
 * surface with an 18dp tinted icon. Otherwise, if a repository is present and ThumbnailGroupConfig
 * does not suppress the selection, a LaunchedEffect loads bytes into state.
 * SharedUnitThumbnailView then shows them at small size and redraws once they arrive.
 */
package com.selvivia.forcescore.compose.thumbnails

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.thumbnails.ThumbnailGroupConfig
import com.selvivia.forcescore.thumbnails.ThumbnailStaticIconConfig
import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.utils.IconResolver
import com.selvivia.forcesmodels.GameSystem

import java.util.Locale

import org.jetbrains.compose.resources.painterResource

@Composable
fun SharedEditSelectionThumbnail(
    selection: SelectionVO,
    gameSystem: GameSystem?,
    thumbnailRepository: UnitThumbnailRepository?,
    thumbnailShape: ThumbnailShape,
    shape: Shape,
    modifier: Modifier = Modifier
) {
    // Prefer the category flagged as primary, otherwise fall back to the first one
    val primaryCategoryName = remember(selection.categories) {
        // The flag is compared in lowercase, so "TRUE" and "True" also count; null categories give
        // a null name.
        selection.categories?.firstOrNull { it.primary?.lowercase(Locale.ROOT) == "true" }?.name
            ?: selection.categories?.firstOrNull()?.name
    }
    // Keyed on name and category, so the icon lookup reruns only when either changes.
    val staticIconDrawable = remember(selection.name, primaryCategoryName) {
        ThumbnailStaticIconConfig.iconForUnit(selection.name, primaryCategoryName)
            ?.let(IconResolver::drawableForIcon)
    }
    // This path ignores the repository and game system, and the return skips the fetch entirely.
    if (staticIconDrawable != null) {
        Surface(
            modifier = modifier.size(32.dp),
            shape = shape,
            color = MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 0.dp,
            shadowElevation = 1.dp
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(staticIconDrawable),
                    contentDescription = selection.name,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        return
    }

    // With no repository, nothing is drawn at all.
    if (thumbnailRepository == null) return
    if (ThumbnailGroupConfig.shouldSuppressThumbnail(selection)) return

    // Keyed on selection.name only, so a game system change keeps the old bytes until the effect
    // replaces them.
    var thumbnailData: ByteArray? by remember(selection.name) { mutableStateOf(null) }

    // A change of name or game system restarts the effect; a null game system is sent as an empty
    // system name.
    LaunchedEffect(selection.name, gameSystem?.name) {
        // A thrown exception is swallowed, leaving the state at its previous value.
        try {
            val thumbnail = thumbnailRepository.getThumbnail(
                selection.name,
                gameSystem?.name ?: ""
            )
            // Any status other than FOUND clears the bytes, so an image from an earlier fetch is
            // not kept.
            thumbnailData = if (thumbnail?.status == ThumbnailStatus.FOUND) {
                thumbnail.thumbnailData
            } else {
                null
            }
        } catch (_: Exception) {
        }
    }

    SharedUnitThumbnailView(
        thumbnailData = thumbnailData,
        name = selection.name,
        thumbnailSize = ThumbnailSize.Small,
        thumbnailShape = thumbnailShape,
        shape = shape,
        modifier = modifier
    )
}
