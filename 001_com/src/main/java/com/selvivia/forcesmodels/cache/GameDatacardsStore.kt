package com.selvivia.forcesmodels.cache

import java.io.File

/**
 * File-system-backed cache of the game-datacards JSON.
 *
 * One file per edition under `~/.forces/gamedatacards/`. Each file is
 * prefixed with a single Long line containing the millisecond timestamp
 * the blob was saved with, followed by the JSON payload:
 *
 * ```
 * <timestampMillis>
 * <json>
 * ```
 *
 * All failures are swallowed; reads return `null` instead.
 */
class GameDatacardsStore {

    /**
     * Lazy, so the home directory is looked up and created only on first use.
     */
    private val dir: File by lazy {
        File(System.getProperty("user.home"), ".forces/gamedatacards")
            .apply { mkdirs() }
    }

    private fun fileFor(edition: String): File =
        File(dir, "gdc-$edition.json")

    /** Persist [json] as the current blob for [edition], stamped with [timestampMillis]. */
    fun save(edition: String, json: String, timestampMillis: Long) {
        runCatching {
            // The timestamp goes on the first line. Readers split at the first newline, so
            // newlines inside the JSON survive.
            fileFor(edition).writeText("$timestampMillis\n$json")
        }
    }

    /** Return the persisted JSON blob, or `null` if unavailable. */
    fun load(edition: String): String? {
        val file = fileFor(edition)
        if (!file.exists()) return null
        return runCatching {
            val content = file.readText()
            val firstNewline = content.indexOf('\n')
            // A file with no newline, or with only a timestamp line, reads as null.
            if (firstNewline < 0) null else content.substring(firstNewline + 1).ifBlank { null }
        }.getOrNull()
    }

    /** Return the last-saved timestamp (ms), or `null` if unavailable. */
    fun lastUpdated(edition: String): Long? {
        val file = fileFor(edition)
        if (!file.exists()) return null
        return runCatching {
            // Reads only the first line, so the JSON payload is not loaded.
            file.bufferedReader().useLines { lines ->
                lines.firstOrNull()?.trim()?.toLongOrNull()
            }
        }.getOrNull()
    }

    /** Remove the cached blob for [edition], if present. */
    fun clear(edition: String) {
        runCatching { fileFor(edition).delete() }
    }
}
