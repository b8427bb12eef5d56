package com.selvivia.forcescore.thumbnails.viewmodels

import com.selvivia.forcescore.thumbnails.ThumbnailStatus

/**
 * Data class representing the UI state for thumbnail search.
 */
data class ThumbnailSearchUiState(
    /** Whether a search operation is in progress */
    val isSearching: Boolean = false,

    /** Result of the last search operation */
    val searchMessage: String? = null,

    /** Status of the last search operation */
    val searchStatus: ThumbnailStatus? = null,

    /** Thumbnail data for display (if found) */
    val thumbnailData: ByteArray? = null,

    /** Name of the unit being viewed */
    val unitName: String = "",

    /** Name of the catalogue (for context) */
    val catalogueName: String? = null,

    /** ID of the game system */
    val gameSystemId: String = "",
    val gameSystemName: String = ""
) {
    // Thumbnail bytes are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equality needs the exact same runtime class, not only a compatible type.
        if (other == null || javaClass != other.javaClass) return false

        other as ThumbnailSearchUiState

        if (isSearching != other.isSearching) return false
        if (searchMessage != other.searchMessage) return false
        if (searchStatus != other.searchStatus) return false
        // Two null thumbnails count as equal. If only one side is null, the states differ.
        if (thumbnailData != null) {
            if (other.thumbnailData == null) return false
            // The bytes are compared by value, because the array's own `equals` only checks
            // identity.
            if (!thumbnailData.contentEquals(other.thumbnailData)) return false
        } else if (other.thumbnailData != null) return false
        if (unitName != other.unitName) return false
        if (catalogueName != other.catalogueName) return false
        if (gameSystemId != other.gameSystemId) return false
        if (gameSystemName != other.gameSystemName) return false

        return true
    }

    /**
     * This must stay consistent with `equals`. Equal byte contents hash the same through
     * `contentHashCode`, and a null field adds 0 before the next multiply by 31.
     */
    override fun hashCode(): Int {
        var result = isSearching.hashCode()
        result = 31 * result + (searchMessage?.hashCode() ?: 0)
        result = 31 * result + (searchStatus?.hashCode() ?: 0)
        result = 31 * result + (thumbnailData?.contentHashCode() ?: 0)
        result = 31 * result + unitName.hashCode()
        result = 31 * result + (catalogueName?.hashCode() ?: 0)
        result = 31 * result + gameSystemId.hashCode()
        result = 31 * result + gameSystemName.hashCode()
        return result
    }
}
