/*
 * Named selection with no cost, whose ability, selection and rule lists start empty and may be
 * replaced by callers.
 */
package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface

class JoinedDetachmentSelection(override val name: String) : SelectionInterface {
    /**
     * The setter is private and nothing here assigns it, so it reads null.
     */
    override var tertiaryCost: String? = null
        private set
    override var abilities: List<AbilityInterface> = emptyList()
    override var selections: List<SelectionInterface> = emptyList()
    override var rules: List<RuleInterface> = emptyList()
}
