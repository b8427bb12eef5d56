package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<modifier type field value>` that changes a field when its conditions hold. */
@Serializable
@SerialName("modifier")
data class ModifierVO(
    val type: String = "",
    val field: String = "",
    val value: String = "",
    val affects: String = "",
    val scope: String = "",
    val join: String = "",
    val skipIfPresent: String = "",
    val position: String = "",
    val arg: String = "",
    @XmlElement(true) @XmlChildrenName("repeat") val repeats: ArrayList<RepeatVO>? = null,
    @XmlElement(true) @XmlChildrenName("condition") var conditions: ArrayList<ConditionVO>? = null,
    @XmlElement(true) @XmlChildrenName("conditionGroup") var conditionGroups: ArrayList<ConditionGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("localConditionGroup") val localConditionGroups: ArrayList<LocalConditionGroupVO>? = null,
)
