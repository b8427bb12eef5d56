package com.selvivia.forcescore.reporting

/**
 * The lifecycle a submitted data issue moves through. Unknown values map to [NEW].
 */
enum class DataIssueStatus(val raw: String) {
    NEW("new"),
    TRIAGED("triaged"),
    FORWARDED("forwarded"),
    FIXED("fixed"),
    REJECTED("rejected");

    companion object {
        /**
         * Matching is exact and case-sensitive, and a null raw value also yields NEW rather than
         * throwing.
         */
        fun fromRaw(raw: String?): DataIssueStatus =
            entries.firstOrNull { it.raw == raw } ?: NEW
    }
}
