/*
 * Enum with two constants separating drag-driven from fling-driven scroll input.
 */
package com.selvivia.forcescore.compose.forcelist

internal enum class CupertinoScrollSource {
    DRAG,
    FLING
}
