package com.selvivia.forcescore.viewmodels

/** Items in a catalogue group list: either a single catalogue or a sub-group of catalogues. */
sealed class GroupItem {
    /**
     * Several catalogue names are grouped under one shared base name.
     */
    data class SubGroup(val baseName: String, val catalogues: List<String>) : GroupItem()
    data class Catalogue(val name: String) : GroupItem()
}
