package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<modifierGroup>`: modifiers that share conditions. */
@Serializable
@SerialName("modifierGroup")
data class ModifierGroupVO(
    val type: String = "",
    @XmlElement(true) @XmlChildrenName("repeat") val repeats: ArrayList<RepeatVO>? = null,
    @XmlElement(true) @XmlChildrenName("condition") val conditions: ArrayList<ConditionVO>? = null,
    @XmlElement(true) @XmlChildrenName("conditionGroup") val conditionGroups: ArrayList<ConditionGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("localConditionGroup") val localConditionGroups: ArrayList<LocalConditionGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifier") val modifiers: ArrayList<ModifierVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifierGroup") val modifierGroups: ArrayList<ModifierGroupVO>? = null,
)
