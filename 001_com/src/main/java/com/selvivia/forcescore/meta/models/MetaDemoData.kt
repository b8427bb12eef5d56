/*
 * Supplies a fixed, hard-coded list of faction slices usable without live data.
 */
package com.selvivia.forcescore.meta.models

object MetaDemoData {

    /**
     * Each row's third value equals its count divided by 100; the eight counts total 93, not 100.
     */
    fun factionSlices(): List<FactionSlice> = listOf(
        FactionSlice("Space Dwarves",     21, 0.21f, "#0000FF"),
        FactionSlice("Scary Daemons",     17, 0.17f, "#AA4A44"),
        FactionSlice("Zany Xenos",        15, 0.15f, "#BF40BF"),
        FactionSlice("Noble Knights",     14, 0.14f, "#454B1B"),
        FactionSlice("Weird Wizards",     8,  0.08f, "#FFA500"),
        FactionSlice("Onward Orcs",       7,  0.07f, "#FFFF00"),
        FactionSlice("Terrible Traitors", 6,  0.06f, "#00FFFF"),
        FactionSlice("Golden Knights",    5,  0.05f, "#D4AF37"),
    )

}
