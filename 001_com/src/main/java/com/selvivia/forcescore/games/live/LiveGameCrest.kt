/*
 * Pairs two non-null strings, backgroundHex and tintHex, into one immutable value that compares by
 * content.
 */
package com.selvivia.forcescore.games.live

data class LiveGameCrest(
    val backgroundHex: String,
    val tintHex: String
)
