package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<condition>`: compares the [field] count of [childId] within [scope] against [value]. */
@Serializable
@SerialName("condition")
data class ConditionVO(
    val field: String = "",
    val scope: String = "",
    val value: String = "",
    val percentValue: String = "false",
    val shared: String = "true",
    val includeChildSelections: String = "false",
    val includeChildForces: String = "false",
    val childId: String = "",
    val type: String = "",
    val queryFromSelf: String = "",
    val traverseAssociationGroup: String = "",
)
