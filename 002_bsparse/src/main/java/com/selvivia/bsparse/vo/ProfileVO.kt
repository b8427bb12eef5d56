/*
 * Holds a profile read from XML, with its characteristics stored in an array. equals and hashCode
 * go through characteristicList, so two profiles with the same characteristics compare equal even
 * when their arrays are different objects.
 */
package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<profile typeName>` and its characteristics. */
@Serializable
@SerialName("profile")
data class ProfileVO(
    var id: String = "",
    var name: String = "",
    var hidden: String = "false",
    var typeId: String = "",
    var typeName: String = "",
    var publicationId: String? = null,
    var page: String? = null,
    @XmlElement(true) @XmlChildrenName("characteristic")
    var characteristics: Array<@kotlinx.serialization.Contextual CharacteristicVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifier") var modifiers: ArrayList<ModifierVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifierGroup") var modifierGroups: ArrayList<ModifierGroupVO>? = null,
) {
    /**
     * Builds a fresh list on every read. A null array gives an empty list, so a profile with no
     * characteristics equals one with an empty array.
     */
    val characteristicList: List<CharacteristicVO> get() = characteristics?.toList() ?: emptyList()

    override fun equals(other: Any?): Boolean = other is ProfileVO && id == other.id && name == other.name &&
        hidden == other.hidden && typeId == other.typeId && typeName == other.typeName &&
        publicationId == other.publicationId && page == other.page &&
        characteristicList == other.characteristicList && modifiers == other.modifiers &&
        modifierGroups == other.modifierGroups

    /**
     * Uses only fields that equals also compares, so equal profiles hash alike. A characteristic's
     * hash covers name, typeId and content but not bakedValue, since that is declared in the class
     * body.
     */
    override fun hashCode(): Int = listOf(id, name, typeId, characteristicList).hashCode()
}
