/*
 * Wraps a parsed roster as a Horus Heresy 3rd edition force. Each roster force becomes a
 * WHH3eDetachment, and the detachments' points are summed into primaryCost during construction.
 * Construction then walks every detachment and its nested subdivisions and stores the keyword
 * rules of every weapon on every unit in a name-to-value map. Property initializers and the init
 * block run in declaration order, so subdivisions and the map must stay declared above init.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class WHH3eForce(
    override val roster: RosterVO
) : ForceInterface, GameSystemIdentifiableInterface {
    override val gameSystem: GameSystem = GameSystem.warhammerTheHorusHeresy3rdEdition
    
    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null
    
    override fun name(): String {
        return roster.name
    }

    /**
     * A null forces list yields no detachments, which leaves primaryCost at 0 and the trait map
     * empty.
     */
    override val subdivisions: List<SubdivisionInterface> =
        roster.forces?.map { WHH3eDetachment(it) } ?: emptyList()

    val detachments: List<WHH3eDetachment>
        get() = subdivisions as List<WHH3eDetachment>

    /**
     * Keyed by rule name. When two weapons carry a rule with the same name, the one processed last
     * overwrites the earlier value.
     */
    var weaponTraitInfoDictionary: MutableMap<String, String> = mutableMapOf()
    
    override fun getRosterSummary(detail: RosterSummaryDetail): String {
        return super.getRosterSummary(detail)
    }

    init {
        for (detachment in detachments) {
            // Example: detachments of 1000 and 750 points give a primaryCost of 1750.
            primaryCost += detachment.points
        }
        
        // Populate weapon trait dictionary
        populateInfoDictionaries()
    }
    
    private fun populateInfoDictionaries() {
        ForcesLog.d("WHH3eForce: Starting to populate info dictionaries")
        var totalWeapons = 0
        var totalRules = 0
        
        // Recursively process all subdivisions
        fun processSubdivision(subdivision: SubdivisionInterface) {
            // Every unit in a subdivision must be a WHH3eUnit; any other implementation makes the
            // cast below throw ClassCastException.
            ForcesLog.d("WHH3eForce: Processing subdivision with ${subdivision.units.size} units")
            // Process units in this subdivision
            subdivision.units.forEach { unit ->
                val whh3eUnit = unit as WHH3eUnit
                ForcesLog.d("WHH3eForce:   Unit: ${whh3eUnit.name} has ${whh3eUnit.allWeapons.size} weapons")
                whh3eUnit.allWeapons.forEach { weapon ->
                    totalWeapons++
                    ForcesLog.d("WHH3eForce:     Weapon: ${weapon.name} has ${weapon.keywordRules.size} keyword rules")
                    weapon.keywordRules.forEach { keywordRule ->
                        totalRules++
                        weaponTraitInfoDictionary[keywordRule.name] = keywordRule.value
                        // Only the first 50 characters of the value are logged, and the ellipsis
                        // is appended even when the value is shorter.
                        ForcesLog.d("WHH3eForce:       Added rule: ${keywordRule.name} = ${keywordRule.value.take(50)}...")
                    }
                }
            }
            
            // Recursively process subdivisions of this subdivision
            subdivision.subdivisions.forEach { childSubdivision ->
                processSubdivision(childSubdivision)
            }
        }
        
        // Process all top-level detachments
        for (detachment in detachments) {
            processSubdivision(detachment)
        }
        
        ForcesLog.d("WHH3eForce: Finished! Processed $totalWeapons weapons, $totalRules rules")
        ForcesLog.d("WHH3eForce: Dictionary now has ${weaponTraitInfoDictionary.size} entries")
        ForcesLog.d("WHH3eForce: Dictionary keys: ${weaponTraitInfoDictionary.keys.joinToString(", ")}")
    }
}
