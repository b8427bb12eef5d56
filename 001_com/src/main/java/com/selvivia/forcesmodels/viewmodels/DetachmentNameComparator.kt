/*
 * Orders DetachmentData entries by name, using natural String ordering, which is case-sensitive.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.stratagems.DetachmentData

class DetachmentNameComparator : Comparator<DetachmentData> {
    override fun compare(a: DetachmentData, b: DetachmentData) = compareValues(a.name, b.name)
}
