package com.selvivia.bsparse.vo.gameSystems

import com.selvivia.bsparse.vo.CategoryEntryVO
import com.selvivia.bsparse.vo.CostTypeVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.InfoGroupVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.PublicationVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<gameSystem>` (.gst): cost types, categories, force entries and the entries all catalogues share. */
@Serializable
@SerialName("gameSystem")
data class GameSystemVO(
    var id: String = "",
    var name: String = "",
    var revision: String = "",
    @XmlElement(true) @XmlChildrenName("publication") var publications: ArrayList<PublicationVO>? = null,
    @XmlElement(true) @XmlChildrenName("costType") var costTypes: ArrayList<CostTypeVO>? = null,
    @XmlElement(true) @XmlChildrenName("profileType") var profileTypes: ArrayList<com.selvivia.bsparse.vo.ProfileTypeVO>? = null,
    @XmlElement(true) @XmlChildrenName("categoryEntry") var categoryEntries: ArrayList<CategoryEntryVO>? = null,
    @XmlElement(true) @XmlChildrenName("forceEntry") var forceEntries: ArrayList<ForceEntryVO>? = null,
    @XmlElement(true) @XmlChildrenName("selectionEntry") var selectionEntries: ArrayList<SelectionEntryVO>? = null,
    @XmlElement(true) @XmlChildrenName("entryLink") var entryLinks: ArrayList<EntryLinkVO>? = null,
    @XmlElement(true) @XmlChildrenName("rule") var rules: ArrayList<RuleVO>? = null,
    @XmlElement(true) @XmlChildrenName("selectionEntry") var sharedSelectionEntries: ArrayList<SelectionEntryVO>? = null,
    @XmlElement(true) @XmlChildrenName("selectionEntryGroup") var sharedSelectionEntryGroups: ArrayList<SelectionEntryGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("rule") var sharedRules: ArrayList<RuleVO>? = null,
    @XmlElement(true) @XmlChildrenName("profile") var sharedProfiles: ArrayList<ProfileVO>? = null,
    @XmlElement(true) @XmlChildrenName("infoGroup") var sharedInfoGroups: ArrayList<InfoGroupVO>? = null,
)
