package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A catalogue `<association>`: a link an entry may form with [childId] selections in [scope]. */
@Serializable
@SerialName("association")
data class AssociationVO(
    val id: String = "",
    val name: String = "",
    val label: String? = null,
    val scope: String = "",
    val childId: String = "",
    val min: String? = null,
    val max: String? = null,
    @XmlElement(true) @XmlChildrenName("condition") val conditions: ArrayList<ConditionVO>? = null,
    @XmlElement(true) @XmlChildrenName("conditionGroup") val conditionGroups: ArrayList<ConditionGroupVO>? = null,
)
