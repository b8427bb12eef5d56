/*
 * Holds a link to a force entry read from XML through kotlinx serialization with xmlutil. Its
 * modifiers are an array, so equality is written by hand to compare them by content.
 */
package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<forceEntryLink targetId>` to a force entry that may be added as a child force. */
@Serializable
@SerialName("forceEntryLink")
data class ForceEntryLinkVO(
    val id: String = "",
    val name: String = "",
    val hidden: String = "false",
    val targetId: String = "",
    @XmlElement(true) @XmlChildrenName("constraint") val constraints: ArrayList<ConstraintVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifier") val modifiers: Array<ModifierVO>? = null,
) {
    /**
     * A data class compares arrays by identity, so the modifiers are turned into lists and
     * compared element by element. Two null arrays are equal.
     */
    override fun equals(other: Any?): Boolean = other is ForceEntryLinkVO && id == other.id && name == other.name &&
        hidden == other.hidden && targetId == other.targetId && constraints == other.constraints &&
        modifiers?.toList() == other.modifiers?.toList()

    /**
     * Hashes only id, name and targetId, which equals also compares, so equal links hash alike.
     */
    override fun hashCode(): Int = listOf(id, name, targetId).hashCode()
}
