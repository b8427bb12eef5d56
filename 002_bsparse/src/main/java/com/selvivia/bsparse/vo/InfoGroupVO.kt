package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** An `<infoGroup>`: profiles, rules and links shown together. */
@Serializable
@SerialName("infoGroup")
data class InfoGroupVO(
    val id: String = "",
    val name: String = "",
    val hidden: String = "false",
    @XmlElement(true) @XmlChildrenName("profile") val profiles: ArrayList<ProfileVO>? = null,
    @XmlElement(true) @XmlChildrenName("rule") val rules: ArrayList<RuleVO>? = null,
    @XmlElement(true) @XmlChildrenName("infoLink") val infoLinks: ArrayList<InfoLinkVO>? = null,
    @XmlElement(true) @XmlChildrenName("infoGroup") val infoGroups: ArrayList<InfoGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifier") val modifiers: ArrayList<ModifierVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifierGroup") val modifierGroups: ArrayList<ModifierGroupVO>? = null,
)
