package com.selvivia.forcesmodels.stratagems

/** A detachment of the stratagem data, and the faction it belongs to. */
data class DetachmentData(
    val id: String,
    val factionId: String,
    val name: String
)
