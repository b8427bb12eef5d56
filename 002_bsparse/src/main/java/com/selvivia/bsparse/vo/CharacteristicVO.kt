package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/**
 * A profile `<characteristic name typeId>text</characteristic>`. [bakedValue] holds the text after
 * modifiers; it is worked out at run time and never stored.
 */
@Serializable
@SerialName("characteristic")
data class CharacteristicVO(
    val name: String = "",
    val typeId: String = "",
    @nl.adaptivity.xmlutil.serialization.XmlValue(true) val content: String = "",
) {
    @kotlinx.serialization.Transient
    var bakedValue: String? = null

    /** The shown value: the baked one when modifiers were resolved, else the stored text. */
    fun value(): String = bakedValue ?: content
}
