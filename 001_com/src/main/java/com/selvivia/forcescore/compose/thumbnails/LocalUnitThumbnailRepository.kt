package com.selvivia.forcescore.compose.thumbnails

import androidx.compose.runtime.compositionLocalOf
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository

/**
 * CompositionLocal carrying the app's [UnitThumbnailRepository] for use by
 * thumbnail-aware Composables; null where no provider exists.
 */
val LocalUnitThumbnailRepository = compositionLocalOf<UnitThumbnailRepository?> { null }

/**
 * User-configured thumbnail size for list rows and detail header.
 * Defaults to [ThumbnailSize.Small].
 */
val LocalUnitThumbnailSize = compositionLocalOf<ThumbnailSize> { ThumbnailSize.Small }
