package com.selvivia.forcesmodels

/**
 * Every field is a plain String, and nothing here parses year or url.
 */
data class GameSystemInfo(val tint: String, val edition: String, val year: String, val style: String, val url: String)
