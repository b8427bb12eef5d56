package com.selvivia.forcescore.thumbnails

import kotlinx.serialization.Serializable

/**
 * Represents a cached unit thumbnail with metadata.
 *
 * Thumbnails are stored as byte arrays.
 * Each thumbnail is associated with a specific unit name and game system.
 *
 * @property id Unique identifier
 * @property unitName Original unit name from roster
 * @property normalizedName Lowercase trimmed name for matching
 * @property gameSystemId Game system ID
 * @property sourceUrl URL where the thumbnail was fetched from
 * @property thumbnailData Thumbnail image bytes
 * @property lastUpdated Timestamp of last update
 * @property searchQuery The search query that found this thumbnail
 * @property status Current status of this thumbnail
 * @property isUserProvided Whether this thumbnail was manually added by the user
 */
@Serializable
data class UnitThumbnail(
    val id: String,
    val unitName: String,
    val normalizedName: String,
    val gameSystemId: String,
    val sourceUrl: String? = null,
    val thumbnailData: ByteArray? = null,
    val lastUpdated: Long,
    val searchQuery: String? = null,
    val status: ThumbnailStatus,
    val isUserProvided: Boolean = false
) {
    companion object {
        /**
         * Creates a normalized name for matching.
         * - Converts to lowercase
         * - Trims whitespace
         */
        fun normalizeName(name: String): String {
            // lowercase() uses the invariant locale, so matching does not change with device
            // language. Example: "  Space Marine " becomes "space marine".
            return name.lowercase().trim()
        }
    }

    // Override equals/hashCode for ByteArray comparison
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UnitThumbnail) return false

        // Data class equality would compare thumbnailData by reference, so it is compared by
        // content here, and null matches only null. A new property must be added here and in
        // hashCode.
        return id == other.id &&
               unitName == other.unitName &&
               normalizedName == other.normalizedName &&
               gameSystemId == other.gameSystemId &&
               sourceUrl == other.sourceUrl &&
               (thumbnailData?.contentEquals(other.thumbnailData) ?: (other.thumbnailData == null)) &&
               lastUpdated == other.lastUpdated &&
               searchQuery == other.searchQuery &&
               status == other.status &&
               isUserProvided == other.isUserProvided
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + unitName.hashCode()
        result = 31 * result + normalizedName.hashCode()
        result = 31 * result + gameSystemId.hashCode()
        result = 31 * result + (sourceUrl?.hashCode() ?: 0)
        // contentHashCode keeps the hash consistent with the content comparison in equals, so two
        // copies with the same bytes hash alike. Null contributes 0.
        result = 31 * result + (thumbnailData?.contentHashCode() ?: 0)
        result = 31 * result + lastUpdated.hashCode()
        result = 31 * result + (searchQuery?.hashCode() ?: 0)
        result = 31 * result + status.hashCode()
        result = 31 * result + isUserProvided.hashCode()
        return result
    }
}
