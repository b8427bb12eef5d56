package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<selectionEntry type="unit|model|upgrade">`: something a roster may select. */
@Serializable
@SerialName("selectionEntry")
data class SelectionEntryVO(
    var id: String = "",
    var name: String = "",
    var hidden: String = "false",
    var collective: String = "false",
    var import: String = "true",
    var type: String = "",
    var publicationId: String? = null,
    var page: String? = null,
    var defaultAmount: String? = null,
    var step: String? = null,
    @XmlElement(true) @XmlChildrenName("profile") var profiles: ArrayList<ProfileVO>? = null,
    @XmlElement(true) @XmlChildrenName("rule") var rules: ArrayList<RuleVO>? = null,
    @XmlElement(true) @XmlChildrenName("infoLink") var infoLinks: ArrayList<InfoLinkVO>? = null,
    @XmlElement(true) @XmlChildrenName("infoGroup") var infoGroups: ArrayList<InfoGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("categoryLink") var categoryLinks: ArrayList<CategoryLinkVO>? = null,
    @XmlElement(true) @XmlChildrenName("selectionEntry") var selectionEntries: ArrayList<SelectionEntryVO>? = null,
    @XmlElement(true) @XmlChildrenName("selectionEntryGroup") var selectionEntryGroups: ArrayList<SelectionEntryGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("entryLink") var entryLinks: ArrayList<EntryLinkVO>? = null,
    @XmlElement(true) @XmlChildrenName("cost") var costs: ArrayList<CostVO>? = null,
    @XmlElement(true) @XmlChildrenName("constraint") var constraints: ArrayList<ConstraintVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifier") var modifiers: ArrayList<ModifierVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifierGroup") var modifierGroups: ArrayList<ModifierGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("association") var associations: ArrayList<AssociationVO>? = null,
    @XmlElement(true) @XmlChildrenName("associationLink") var associationLinks: ArrayList<AssociationLinkVO>? = null,
)
