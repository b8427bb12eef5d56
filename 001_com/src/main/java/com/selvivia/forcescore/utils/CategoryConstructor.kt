/*
 * Builds CategoryVO values, either from a category link resolved against the editing resources'
 * category entries or as a fixed default placeholder.
 */
package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.CategoryLinkVO
import com.selvivia.bsparse.vo.CategoryVO

object CategoryConstructor {
    fun construct(categoryLink: CategoryLinkVO, resources: RosterEditingResourcesInterface): CategoryVO {
        // An unknown targetId throws rather than falling back to constructDefault.
        val entry = (resources.categoryEntries[categoryLink.targetId]) ?: throw IllegalArgumentException("Couldn't find category entry for id: ${categoryLink.targetId}")

        return CategoryVO(UUIDGenerator.generateId(), entry.name, entry.id, categoryLink.primary)
    }

    fun constructDefault(): CategoryVO {
        // The arguments sit in the same positions as in construct; primary is passed as the string
        // "false".
        return CategoryVO(UUIDGenerator.generateId(), "Uncategorised", "(No Category)", "false")
    }
}
