/*
 * Walks each top-level selection of a force and all its nested selections, writing resolved
 * characteristic values into bakedValue and adding a resolved annotation to each profile name, all
 * in place. bakeForce creates one ModifierEvaluator for the whole force and starts bakeRecursively
 * at each top-level selection, which passes that selection down unchanged as the root unit.
 */
package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * Resolves characteristic modifiers into the [com.selvivia.bsparse.vo.CharacteristicVO.bakedValue]
 * field.
 */
object ProfileBaker {

    /** Bakes characteristic modifiers into [CharacteristicVO.bakedValue] for every profile in [force]. */
    fun bakeForce(force: ForceVO, roster: RosterVO, resources: RosterEditingResources) {
        val evaluator = ModifierEvaluator()
        force.selections?.forEach { topLevelUnit ->
            bakeRecursively(topLevelUnit, topLevelUnit, roster, force, resources, evaluator)
        }
    }

    private fun bakeRecursively(
        rootUnit: SelectionVO,
        current: SelectionVO,
        roster: RosterVO,
        force: ForceVO,
        resources: RosterEditingResources,
        evaluator: ModifierEvaluator
    ) {
        // Characteristics with an empty typeId are skipped, and an empty resolved value leaves any
        // earlier bakedValue untouched.
        current.profiles?.forEach { profile ->
            profile.characteristics?.forEach { characteristic ->
                if (characteristic.typeId.isNotEmpty()) {
                    val baked = evaluator.resolveProfileCharacteristic(
                        rootUnit, profile.typeName, characteristic.typeId,
                        resources, roster, force, current, profile
                    )
                    if (baked.isNotEmpty()) characteristic.bakedValue = baked
                }
            }
        }

        // Append the resolved annotation to the profile name, unless the name already ends with it.
        current.profiles?.forEach { profile ->
            evaluator.resolveProfileCharacteristic(
                rootUnit, profile.typeName, "annotation",
                resources, roster, force, current, profile
            ).let { annotation ->
                if (annotation.isNotEmpty() && !profile.name.endsWith("($annotation)")) {
                    // With name "Captain" and annotation "Wounded" this gives "Captain (Wounded)",
                    // and a later bake sees the suffix and skips it.
                    profile.name = "${profile.name} ($annotation)"
                }
            }
        }

        // Children receive the same rootUnit, so nested profiles resolve against their top-level
        // unit.
        current.selections?.forEach { child ->
            bakeRecursively(rootUnit, child, roster, force, resources, evaluator)
        }
    }
}
