package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<repeat>` of a modifier: applies it once per [value] found by the query. */
@Serializable
@SerialName("repeat")
data class RepeatVO(
    val field: String = "",
    val scope: String = "",
    val value: String = "",
    val percentValue: String = "false",
    val shared: String = "true",
    val includeChildSelections: String = "false",
    val includeChildForces: String = "false",
    val childId: String = "",
    val repeats: String = "1",
    val roundUp: String = "false",
)
