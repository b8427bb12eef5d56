package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.json.Json

/**
 * Shared text round-trip for [ScoringSession] using a plain
 * encodeDefaults/ignoreUnknownKeys Json.
 *
 * [SCHEMA_VERSION] is not range-checked on [decode]; unknown keys are ignored.
 */
object ScoringSessionCodec {
    const val SCHEMA_VERSION = 1

    private val json = Json {
        // Text with fields this class lacks still decodes instead of yielding null.
        ignoreUnknownKeys = true
        // Writes default-valued fields too, so the stored text is complete.
        encodeDefaults = true
    }

    fun encode(session: ScoringSession): String =
        json.encodeToString(ScoringSession.serializer(), session)

    /** Null on malformed/unparseable input, so this never throws. */
    fun decode(text: String): ScoringSession? = runCatching {
        json.decodeFromString(ScoringSession.serializer(), text)
    }.getOrNull()
}
