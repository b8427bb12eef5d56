/*
 * Orders repository game systems by display name with compareValues, which uses natural compareTo
 * order and puts null first.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcesmodels.repository.RepositoryGameSystem

import kotlin.comparisons.compareValues

/**
 * Orders game systems by display name.
 */
class ResearchViewModelDisplayNameComparator : Comparator<RepositoryGameSystem> {
    override fun compare(a: RepositoryGameSystem, b: RepositoryGameSystem): Int =
        compareValues(a.displayName, b.displayName)
}
