package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** An `<entryLink type="selectionEntry|selectionEntryGroup" targetId>` to a shared entry or group. */
@Serializable
@SerialName("entryLink")
data class EntryLinkVO(
    var id: String = "",
    var name: String = "",
    var hidden: String = "false",
    var collective: String = "false",
    var import: String = "true",
    var targetId: String = "",
    var type: String = "",
    var defaultAmount: String? = null,
    @XmlElement(true) @XmlChildrenName("profile") var profiles: ArrayList<ProfileVO>? = null,
    @XmlElement(true) @XmlChildrenName("rule") var rules: ArrayList<RuleVO>? = null,
    @XmlElement(true) @XmlChildrenName("infoLink") var infoLinks: ArrayList<InfoLinkVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifier") var modifiers: ArrayList<ModifierVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifierGroup") var modifierGroups: ArrayList<ModifierGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("constraint") var constraints: ArrayList<ConstraintVO>? = null,
    @XmlElement(true) @XmlChildrenName("categoryLink") var categoryLinks: ArrayList<CategoryLinkVO>? = null,
    @XmlElement(true) @XmlChildrenName("selectionEntry") var selectionEntries: ArrayList<SelectionEntryVO>? = null,
    @XmlElement(true) @XmlChildrenName("selectionEntryGroup") var selectionEntryGroups: ArrayList<SelectionEntryGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("entryLink") var entryLinks: ArrayList<EntryLinkVO>? = null,
    @XmlElement(true) @XmlChildrenName("cost") var costs: ArrayList<CostVO>? = null,
    @XmlElement(true) @XmlChildrenName("association") var associations: ArrayList<AssociationVO>? = null,
)
