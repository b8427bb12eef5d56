package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A game system `<costType>` such as points. */
@Serializable
@SerialName("costType")
data class CostTypeVO(
    val id: String = "",
    val name: String = "",
    val defaultCostLimit: String = "-1",
    val hidden: String = "false",
    @XmlElement(true) @XmlChildrenName("modifier") val modifiers: ArrayList<ModifierVO>? = null,
)
