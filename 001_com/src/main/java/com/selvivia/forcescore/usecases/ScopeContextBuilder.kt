package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO

/**
 * Builds the [ScopeContext] of a unit by walking the unit and all its child selections.
 */
class ScopeContextBuilder {

    fun buildUnitScopeContext(unit: SelectionVO, force: ForceVO?): ScopeContext {
        val counts = mutableMapOf<String, Int>()
        fun walk(selection: SelectionVO) {
            selection.categories?.map { it.name }?.filter { it.isNotEmpty() }?.distinct()?.forEach { name ->
                counts[name] = (counts[name] ?: 0) + 1
            }
            selection.selections?.forEach { walk(it) }
        }
        walk(unit)
        return ScopeContext(unit, force, counts)
    }
}
