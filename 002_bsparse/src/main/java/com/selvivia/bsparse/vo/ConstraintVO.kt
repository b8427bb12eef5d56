package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<constraint type="min|max">` on how many of an entry may be taken within [scope]. */
@Serializable
@SerialName("constraint")
data class ConstraintVO(
    val id: String = "",
    val type: String = "",
    val field: String = "",
    val scope: String = "",
    var value: String = "",
    val percentValue: String = "false",
    val shared: String = "true",
    val includeChildSelections: String = "false",
    val includeChildForces: String = "false",
    val childId: String = "",
    val childName: String = "",
    val message: String = "",
    val automatic: String = "",
    val traverseAssociationGroup: String = "",
)
