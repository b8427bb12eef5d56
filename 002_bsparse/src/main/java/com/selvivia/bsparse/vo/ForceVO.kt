package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A roster `<force>`: the selections made from one catalogue's force entry, and its child forces. */
@Serializable
@SerialName("force")
data class ForceVO(
    var id: String = "",
    var name: String = "",
    var entryId: String = "",
    var catalogueId: String = "",
    var catalogueRevision: String = "",
    var catalogueName: String = "",
    var customName: String? = null,
    @XmlElement(true) @XmlChildrenName("selection") var selections: ArrayList<SelectionVO>? = null,
    @XmlElement(true) @XmlChildrenName("rule") var rules: ArrayList<RuleVO>? = null,
    @XmlElement(true) @XmlChildrenName("category") var categories: ArrayList<CategoryVO>? = null,
    @XmlElement(true) @XmlChildrenName("publication") var publications: ArrayList<PublicationVO>? = null,
    @XmlElement(true) @XmlChildrenName("force") var forces: ArrayList<ForceVO>? = null,
    @XmlElement(true) @XmlChildrenName("cost") var costs: ArrayList<CostVO>? = null,
) {
    /** The force's custom name when it has one, else its entry name. */
    val effectiveName: String get() = customName?.trim()?.takeIf { it.isNotEmpty() } ?: name
}
