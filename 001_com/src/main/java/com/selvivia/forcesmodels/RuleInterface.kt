/*
 * Describes a named rule whose hidden flag arrives as text.
 */
package com.selvivia.forcesmodels

interface RuleInterface: GameSystemIdentifiableInterface {
    val id: String
    val name: String
    val value: String
    val hidden: String

    val isHidden: Boolean
        get() {
            // Case-sensitive: only exactly "true" hides the rule.
            return hidden == "true"
        }
}
