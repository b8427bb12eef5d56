package com.selvivia.forcesmodels.helpers

import kotlin.collections.subtract
import kotlin.collections.union

/**
 * Symmetric difference: items in either set but not both.
 */
fun <T> Set<T>.symmetricDifference(other: Set<T>): Set<T> =
    (this subtract other) union (other subtract this)

@JvmName("symmetricDifferenceOf")
fun <T> symmetricDifference(first: Set<T>, second: Set<T>): Set<T> = first.symmetricDifference(second)
