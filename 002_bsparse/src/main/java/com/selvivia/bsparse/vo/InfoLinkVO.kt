package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** An `<infoLink type="profile|rule|infoGroup" targetId>` to a shared profile, rule or info group. */
@Serializable
@SerialName("infoLink")
data class InfoLinkVO(
    val id: String = "",
    val name: String = "",
    val hidden: String = "false",
    val targetId: String = "",
    val type: String = "",
    @XmlElement(true) @XmlChildrenName("modifier") val modifiers: ArrayList<ModifierVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifierGroup") val modifierGroups: ArrayList<ModifierGroupVO>? = null,
)
