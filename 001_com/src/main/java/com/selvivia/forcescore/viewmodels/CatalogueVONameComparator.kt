/*
 * Orders catalogues alphabetically by name; both arguments are cast to CatalogueVO, so any other
 * element type throws ClassCastException.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.catalogues.CatalogueVO

import kotlin.comparisons.compareValues

class CatalogueVONameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as CatalogueVO).name, (b as CatalogueVO).name)
    }
}
