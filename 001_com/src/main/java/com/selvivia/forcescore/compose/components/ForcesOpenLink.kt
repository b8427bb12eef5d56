package com.selvivia.forcescore.compose.components

/** Title and body of an opened Forces link. */
internal data class ForcesOpenLink(
	val title: String,
	val body: String,
)
