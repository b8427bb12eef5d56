/*
 * Exposes a parsed selection's id and name through the selection interface. Its abilities,
 * sub-selections and rules start as empty lists that callers may replace, and it never has a
 * tertiary cost.
 */
package com.selvivia.forcesmodels.killteam2e

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface

class KTSelection(var selection: SelectionVO) : SelectionInterface {
    override val tertiaryCost: String?
        get() = null

    val id: String
        get() = selection.id
    override val name: String
        get() = selection.name

    override var abilities: List<AbilityInterface> = listOf()

    override var selections: List<SelectionInterface> = listOf()

    override var rules: List<RuleInterface> = listOf()
}
