package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<categoryLink targetId primary>` putting an entry or force entry in a category. */
@Serializable
@SerialName("categoryLink")
data class CategoryLinkVO(
    var id: String = "",
    var name: String? = null,
    val hidden: String = "false",
    var targetId: String = "",
    var primary: String = "false",
    @XmlElement(true) @XmlChildrenName("constraint") val constraints: ArrayList<ConstraintVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifier") val modifiers: ArrayList<ModifierVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifierGroup") val modifierGroups: ArrayList<ModifierGroupVO>? = null,
)
