/*
 * Immutable value describing one choosable item in a selection list, holding the parsed source it
 * came from (an entry link, a selection entry or a group), its selection state and limits, costs,
 * profiles, rules and any nested groups beneath it.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO

/**
 * All fields are vals, so a change of selection state means a new instance, for example
 * copy(isSelected = true); displayName falls back to name when not given.
 */
data class SelectionOption(
    val id: String,
    val name: String,
    val displayName: String = name,
    val type: SelectionOptionType,
    val entryLink: EntryLinkVO? = null,
    val selectionEntry: SelectionEntryVO? = null,
    val selectionEntryGroup: SelectionEntryGroupVO? = null,
    val isSelected: Boolean = false,
    val isRequired: Boolean = false,
    val costs: List<CostVO>? = null,
    val profiles: List<ProfileVO>? = null,
    val rules: List<RuleVO>? = null,
    val parentId: String? = null,
    val maxSelections: Int? = null,
    val currentSelections: Int? = null,
    val nestedGroups: List<SelectionGroup>? = null,
    val disabled: Boolean = false,
    val subtitle: String? = null
)
