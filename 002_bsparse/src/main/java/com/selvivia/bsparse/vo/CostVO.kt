package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<cost name typeId value/>` of an entry or a selection. */
@Serializable
@SerialName("cost")
data class CostVO(
    var name: String = "",
    var typeId: String = "",
    var value: String = "0",
)
