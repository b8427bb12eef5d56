package com.selvivia.forcescore.compose.components

/** Words for the selection detail view that the info pill opens. */
object PortalCopy {
    const val SINGULAR_LOWER = "selection details"
}
