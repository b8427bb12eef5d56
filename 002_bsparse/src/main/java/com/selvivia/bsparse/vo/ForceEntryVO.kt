/*
 * Holds a force entry read from XML: its attributes plus categories, nested force entries, links,
 * rules, costs, constraints, modifiers and selection entries. Nested force entries and modifiers
 * are arrays, so equals and hashCode are written by hand to compare them by content. The list
 * fields already compare element by element.
 */
package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<forceEntry>`: a kind of force (detachment) a roster may hold, with its child force entries. */
@Serializable
@SerialName("forceEntry")
data class ForceEntryVO(
    var id: String = "",
    var name: String = "",
    var hidden: String = "false",
    var publicationId: String? = null,
    var childForcesLabel: String? = null,
    @XmlElement(true) @XmlChildrenName("categoryLink") var categoryLinks: ArrayList<CategoryLinkVO>? = null,
    @XmlElement(true) @XmlChildrenName("forceEntry") var forceEntries: Array<ForceEntryVO>? = null,
    @XmlElement(true) @XmlChildrenName("forceEntryLink") var forceEntryLinks: ArrayList<ForceEntryLinkVO>? = null,
    @XmlElement(true) @XmlChildrenName("rule") var rules: ArrayList<RuleVO>? = null,
    @XmlElement(true) @XmlChildrenName("cost") var costs: ArrayList<CostVO>? = null,
    @XmlElement(true) @XmlChildrenName("constraint") var constraints: ArrayList<ConstraintVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifier") var modifiers: Array<ModifierVO>? = null,
    @XmlElement(true) @XmlChildrenName("modifierGroup") var modifierGroups: ArrayList<ModifierGroupVO>? = null,
    @XmlElement(true) @XmlChildrenName("selectionEntry") var selectionEntries: ArrayList<SelectionEntryVO>? = null,
) {
    /**
     * Compares every constructor property. The two arrays become lists so their elements are
     * compared with equals, and nested force entries recurse into this same method. A null array
     * equals only another null.
     */
    override fun equals(other: Any?): Boolean = other is ForceEntryVO && id == other.id && name == other.name &&
        hidden == other.hidden && publicationId == other.publicationId && childForcesLabel == other.childForcesLabel &&
        categoryLinks == other.categoryLinks && forceEntries?.toList() == other.forceEntries?.toList() &&
        forceEntryLinks == other.forceEntryLinks && rules == other.rules && costs == other.costs &&
        constraints == other.constraints && modifiers?.toList() == other.modifiers?.toList() &&
        modifierGroups == other.modifierGroups && selectionEntries == other.selectionEntries

    /**
     * Hashes id, name and categoryLinks, all of which equals also compares, so equal entries hash
     * alike. Nested forces and modifiers are left out of the hash.
     */
    override fun hashCode(): Int = listOf(id, name, categoryLinks).hashCode()
}
