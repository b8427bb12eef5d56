/*
 * Declares two plain unit kinds, Single and Multiple, carrying no data.
 */
package com.selvivia.forcesmodels

enum class UnitType {
    Single,
    Multiple,
}
