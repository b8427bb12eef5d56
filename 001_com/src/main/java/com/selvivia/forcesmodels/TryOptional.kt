/*
 * Runs the given call and returns null if it throws anything, errors included.
 */
package com.selvivia.forcesmodels

inline fun <T> tryOptional(expression: () -> T): T? =
    try {
        expression()
    } catch (_: Throwable) {
        null
    }
