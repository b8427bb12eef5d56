package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<categoryEntry>` of a game system or catalogue. */
@Serializable
@SerialName("categoryEntry")
data class CategoryEntryVO(
    val id: String = "",
    val name: String = "",
    val hidden: String = "false",
    @XmlElement(true) @XmlChildrenName("constraint") val constraints: ArrayList<ConstraintVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifier") val modifiers: ArrayList<ModifierVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifierGroup") val modifierGroups: ArrayList<ModifierGroupVO>? = null,
)
