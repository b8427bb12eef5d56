/*
 * Adapts a parsed rule to the rule interface, reading the rule's fields on every access and
 * exposing a null description as an empty value.
 */
package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.RuleVO

/**
 * Minimal [RuleInterface] for [GameSystem.generic] rosters, wrapping a [RuleVO].
 */
class GenericRule(
        val rule: RuleVO,
        override val gameSystem: GameSystem
) : RuleInterface, GameSystemIdentifiableInterface {

    override val id: String
        get() = rule.id
    override val name: String
        get() = rule.name
    override val value: String
        get() = rule.description ?: ""
    override val hidden: String
        get() = rule.hidden
}
