package com.selvivia.forcescore.utils

import java.util.UUID

object UUIDGenerator {
    fun generateId(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Returns the first 8 characters of a random UUID instead of the full UUID.
     */
    fun generateShortId(): String {
        // This keeps the first hex group, which holds 32 random bits. Collisions are far likelier
        // than with the full ID.
        return UUID.randomUUID().toString().take(8)
    }

    fun isValidUUID(id: String): Boolean {
        return try {
            // The parsed result is discarded; the method relies only on the exception thrown for
            // malformed input.
            UUID.fromString(id)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
