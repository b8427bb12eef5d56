package com.selvivia.forcescore.appdatabase.games

/** Report bookkeeping state. Missing or unknown stored values map to SUPPRESSED. */
enum class GameReportStatus {
    NONE, SENT, SUPPRESSED, FAILED;
    companion object {
        /**
         * Null and unrecognised names fall back to SUPPRESSED, never NONE.
         */
        fun fromDb(value: String?): GameReportStatus =
            entries.firstOrNull { it.name == value } ?: SUPPRESSED
    }
}
