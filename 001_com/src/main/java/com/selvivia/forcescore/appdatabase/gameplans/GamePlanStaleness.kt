package com.selvivia.forcescore.appdatabase.gameplans

/**
 * Three-way roster-file staleness indicator for a stored plan.
 */
enum class GamePlanStaleness {
    /** Stored identity matches the file now (same last-modified or same SHA-256). */
    FRESH,

    /** File content differs from the stored fingerprint. */
    STALE,

    /** No stored fingerprint or no current file state. */
    UNKNOWN;

    companion object {
        /**
         * Compare a stored plan identity against the current file state. Fast path: unchanged
         * last-modified ⇒ FRESH without comparing hashes. Otherwise compare the SHA-256; a mere
         * last-modified change with the same bytes does not flag STALE.
         */
        fun of(
            storedFingerprint: String?,
            storedLastModified: Long?,
            current: RosterFileState?,
        ): GamePlanStaleness {
            // Without a stored hash or a readable file there is nothing to compare.
            if (storedFingerprint == null) return UNKNOWN
            if (current == null) return UNKNOWN
            // Equal times skip hashing, so an edit that keeps the timestamp still reads FRESH.
            if (storedLastModified != null && current.lastModifiedMillis == storedLastModified) {
                return FRESH
            }
            // A touched file with unchanged bytes stays FRESH.
            return if (current.sha256Hex == storedFingerprint) FRESH else STALE
        }
    }
}
