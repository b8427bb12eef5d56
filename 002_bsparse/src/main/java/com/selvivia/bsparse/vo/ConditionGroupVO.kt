package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<conditionGroup type="and|or">` of conditions and nested groups. */
@Serializable
@SerialName("conditionGroup")
data class ConditionGroupVO(
    val type: String = "and",
    /** For a `type="count"` group: how many of its conditions must hold. */
    val min: String? = null,
    @XmlElement(true) @XmlChildrenName("condition") val conditions: ArrayList<ConditionVO>? = null,
    @XmlElement(true) @XmlChildrenName("conditionGroup") val conditionGroups: ArrayList<ConditionGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("localConditionGroup") val localConditionGroups: ArrayList<LocalConditionGroupVO>? = null,
)
