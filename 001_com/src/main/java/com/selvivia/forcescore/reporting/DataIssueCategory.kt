package com.selvivia.forcescore.reporting

/** Kind of data issue being reported, with its raw key and the name shown to the reporter. */
enum class DataIssueCategory(val raw: String, val displayName: String) {
    WRONG_POINTS("wrong_points", "Wrong points"),
    MISSING_OPTION("missing_option", "Missing option"),
    WRONG_PROFILE("wrong_profile", "Wrong stat or ability"),
    VALIDATION_WRONG("validation_wrong", "Validation is wrong"),
    MISSING_UNIT("missing_unit", "Missing unit"),
    OTHER("other", "Something else");

    companion object {
        /**
         * Null or unknown keys fall back to OTHER instead of failing; keys must stay unique since
         * the first match wins.
         */
        fun fromRaw(raw: String?): DataIssueCategory =
            entries.firstOrNull { it.raw == raw } ?: OTHER
    }
}
