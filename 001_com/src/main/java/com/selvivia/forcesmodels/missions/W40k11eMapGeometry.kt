package com.selvivia.forcesmodels.missions

/**
 * Turns an 11th edition deployment pattern into plain text for the game plan prompt: its
 * description, each deployment zone's extent and the objective marker positions, in inches.
 */
object W40k11eMapGeometry {
    fun describeForPrompt(pattern: W40k11eDeploymentPattern): String = buildString {
        append(pattern.name)
        if (pattern.description.isNotBlank()) append(": ").append(pattern.description)
        pattern.zones.forEach { zone ->
            // The outline is relative to the zone's position, so the extent is offset by it.
            val outline = zone.shape.outline()
            if (outline.isEmpty()) return@forEach
            val xs = outline.map { it.x + zone.position.x }
            val ys = outline.map { it.y + zone.position.y }
            append("\n").append(listOf(zone.player, zone.name).filter { it.isNotBlank() }.joinToString(" "))
            append(" deployment zone: x ${fmt(xs.min())}–${fmt(xs.max())}\", y ${fmt(ys.min())}–${fmt(ys.max())}\"")
        }
        if (pattern.objectives.isNotEmpty()) {
            append("\nObjective markers at ")
            append(pattern.objectives.joinToString(", ") { "(${fmt(it.x)}\", ${fmt(it.y)}\")" })
        }
    }

    private fun fmt(value: Double): String =
        if (value == Math.floor(value)) value.toLong().toString() else value.toString()
}
