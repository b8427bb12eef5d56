package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A roster's `<costLimit name typeId value/>`. */
@Serializable
@SerialName("costLimit")
data class CostLimitVO(
    var name: String = "",
    var typeId: String = "",
    var value: String = "0",
)
