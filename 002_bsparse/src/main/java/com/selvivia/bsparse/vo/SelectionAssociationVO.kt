package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A roster selection's outgoing `<association>` to the selection [to]. */
@Serializable
@SerialName("association")
data class SelectionAssociationVO(
    var to: String = "",
    var associationId: String = "",
    var type: String? = null,
    var name: String? = null,
    var source: String? = null,
)
