package com.selvivia.mathhammerk

/**
 * Marker for the parameters a [Flow] is built from.
 */
interface FlowParams
