/*
 * Converts a SelectionVO into a Blood Bowl selection tree. A child selection of the model type
 * becomes the unit, and every other child becomes a nested BBSelection, built recursively. Rules
 * are wrapped as GenericRule objects tagged for Blood Bowl. Profiles are iterated but produce
 * nothing, so abilities stays an empty list.
 */
package com.selvivia.forcesmodels.bloodbowl

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface

class BBSelection(val selection: SelectionVO) : SelectionInterface {
    val id: String
        get() = selection.id
    override val name: String
        get() = selection.name

    override var abilities: List<AbilityInterface> = listOf()
    /**
     * The getter returns a copy of the private list, so the tree cannot be changed from outside.
     */
    override var selections: List<SelectionInterface> = listOf()
        get() = _selections.toList()
    override var rules: List<RuleInterface> = listOf()
        get() = _rules.toList()
    override val tertiaryCost: String? = null

    private val _selections: MutableList<SelectionInterface> = mutableListOf()
    private val _rules: MutableList<RuleInterface> = mutableListOf()

    /**
     * Stays null when no child selection has the model type.
     */
    var unit: BBUnit? = null

    init {
        val _flexibleAbilities = mutableListOf<BBAbility>()
        if (selection.profiles != null) {
            val selectionProfiles: List<ProfileVO> = selection.profiles
            for (profile: ProfileVO in selectionProfiles) {
                // Profiles are not converted into abilities.
            }
        }

        if (selection.selections != null) {
            for (selection2: SelectionVO in selection.selections) {
                if (selection2.type == Keys.BloodBowl.Selections.modelKey) {
                    // When more than one child has the model type, the last one overwrites the
                    // earlier ones.
                    this.unit = BBUnit(selection2)
                } else {
                    // The recursion builds the whole nested tree during construction.
                    this._selections.add(BBSelection(selection2))
                }
            }
        }

        if (selection.rules != null) {
            for (rule: RuleVO in selection.rules) {
                this._rules.add(GenericRule(rule, GameSystem.bloodBowl))
            }
        }
    }
}
