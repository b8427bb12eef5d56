package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<publication>` that entries cite by publicationId. */
@Serializable
@SerialName("publication")
data class PublicationVO(
    val id: String = "",
    val name: String = "",
    val shortName: String? = null,
)
