package com.selvivia.forcescore.appdatabase.gameplans

/** A roster file's identity at one moment: last-modified time and SHA-256 of its bytes. */
data class RosterFileState(
    val lastModifiedMillis: Long,
    val sha256Hex: String,
)
