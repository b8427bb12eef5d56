package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** An `<associationLink targetId>` to a shared association. */
@Serializable
@SerialName("associationLink")
data class AssociationLinkVO(
    val id: String = "",
    val targetId: String = "",
)
