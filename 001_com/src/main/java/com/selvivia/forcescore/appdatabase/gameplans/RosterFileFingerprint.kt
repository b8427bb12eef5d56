package com.selvivia.forcescore.appdatabase.gameplans

import java.io.File
import java.security.MessageDigest

/** Reads a roster file's [RosterFileState]. */
object RosterFileFingerprint {
    /** Null when the file is missing or can't be read. */
    fun compute(path: String): RosterFileState? = try {
        val file = File(path)
        if (!file.isFile) null
        else RosterFileState(
            lastModifiedMillis = file.lastModified(),
            sha256Hex = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
                .joinToString("") { "%02x".format(it) },
        )
    } catch (e: Exception) {
        null
    }
}
