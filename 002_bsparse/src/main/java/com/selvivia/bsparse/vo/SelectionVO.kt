package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A roster `<selection>`: a unit, model or upgrade taken, with its nested selections. */
@Serializable
@SerialName("selection")
data class SelectionVO(
    var id: String = "",
    var name: String = "",
    var customName: String? = null,
    var entryId: String = "",
    var entryGroupId: String? = null,
    var number: String = "1",
    var type: String = "",
    var isUnmodified: String? = null,
    @XmlElement(true) @XmlChildrenName("modifier") var modifiers: ArrayList<ModifierVO>? = null,
    @XmlElement(true) @XmlChildrenName("conditionGroup") var conditionGroups: ArrayList<ConditionGroupVO>? = null,
    var from: String? = null,
    var group: String? = null,
    @XmlElement(true) var customNotes: String? = null,
    @XmlElement(true) @XmlChildrenName("profile") val profiles: ArrayList<ProfileVO>? = null,
    @XmlElement(true) @XmlChildrenName("cost") var costs: ArrayList<CostVO>? = null,
    @XmlElement(true) @XmlChildrenName("selection") var selections: ArrayList<SelectionVO>? = null,
    @XmlElement(true) @XmlChildrenName("rule") var rules: ArrayList<RuleVO>? = null,
    var page: String? = null,
    @XmlElement(true) @XmlChildrenName("category") var categories: ArrayList<CategoryVO>? = null,
    var attached: String? = null,
    @XmlElement(true) @XmlChildrenName("association") var associations: ArrayList<SelectionAssociationVO>? = null,
    @XmlElement(true) @XmlChildrenName("incomingAssociation")
    var incomingAssociations: ArrayList<SelectionIncomingAssociationVO>? = null,
) {
    /** The "::"-separated parts of [entryId]: the ids of the links it came through, then the entry id. */
    fun entryIdSegments(): List<String> = entryId.split("::")

    /** The "::"-separated parts of [entryGroupId]; empty when there is none. */
    fun entryGroupIdSegments(): List<String> = entryGroupId?.split("::") ?: emptyList()
}
