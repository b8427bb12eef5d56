package com.selvivia.forcescore.meta.models

/** A named archetype and the units that make it up. */
data class MetaArchetype(
    val name: String,
    val units: List<String>,
)
