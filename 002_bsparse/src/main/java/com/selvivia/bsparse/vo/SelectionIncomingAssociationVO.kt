package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A roster selection's `<incomingAssociation>` from the selection [from]. */
@Serializable
@SerialName("incomingAssociation")
data class SelectionIncomingAssociationVO(
    var from: String = "",
    var associationId: String = "",
    var count: String = "1",
    var type: String? = null,
    var name: String? = null,
    var source: String? = null,
)
