package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<rule>` with its `<description>`. */
@Serializable
@SerialName("rule")
data class RuleVO(
    var id: String = "",
    var name: String = "",
    var hidden: String = "false",
    var publicationId: String? = null,
    var page: String? = null,
    @XmlElement(true) var description: String? = null,
    @XmlElement(true) @XmlChildrenName("modifier") var modifiers: ArrayList<ModifierVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifierGroup") var modifierGroups: ArrayList<ModifierGroupVO>? = null,
)
