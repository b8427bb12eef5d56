package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/**
 * A `<localConditionGroup>`: counts, within [scope], the selections that meet its own conditions,
 * and compares that count ([type] atLeast, equalTo...) with [value].
 */
@Serializable
@SerialName("localConditionGroup")
data class LocalConditionGroupVO(
    val type: String = "",
    val value: String = "",
    val scope: String = "",
    val field: String = "",
    val percentValue: String = "false",
    val includeChildSelections: String = "false",
    val includeChildForces: String = "false",
    @XmlElement(true) @XmlChildrenName("condition") val conditions: ArrayList<ConditionVO>? = null,
    @XmlElement(true) @XmlChildrenName("conditionGroup") val conditionGroups: ArrayList<ConditionGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("repeat") val repeats: ArrayList<RepeatVO>? = null,
)
