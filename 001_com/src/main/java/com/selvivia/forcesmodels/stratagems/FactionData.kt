package com.selvivia.forcesmodels.stratagems

/** A faction of the stratagem data: its id (the prefix its stratagems carry), name and link. */
data class FactionData(
    val id: String,
    val name: String,
    val link: String
)
