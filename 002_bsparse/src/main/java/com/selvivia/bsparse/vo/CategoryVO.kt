package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A roster `<category>`: a category entry given to a selection or a force. */
@Serializable
@SerialName("category")
data class CategoryVO(
    var id: String = "",
    var name: String = "",
    var entryId: String = "",
    var primary: String = "false",
)
