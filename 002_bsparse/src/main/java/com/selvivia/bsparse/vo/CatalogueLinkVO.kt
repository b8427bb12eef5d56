package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<catalogueLink targetId importRootEntries>` to another catalogue. */
@Serializable
@SerialName("catalogueLink")
data class CatalogueLinkVO(
    val id: String = "",
    val name: String = "",
    val targetId: String = "",
    val type: String = "catalogue",
    val importRootEntries: String = "false",
)
