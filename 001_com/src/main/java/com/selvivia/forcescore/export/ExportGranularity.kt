/*
 * Names the three detail levels an export can be produced at.
 */
package com.selvivia.forcescore.export

enum class ExportGranularity {
    TOURNAMENT,
    STANDARD,
    FULL
}
