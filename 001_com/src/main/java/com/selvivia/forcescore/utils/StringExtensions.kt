package com.selvivia.forcescore.utils

/** Checks the standard true value representations. */
fun String?.isTrueValue(): Boolean =
    when(this?.lowercase()) {
        "1", "yes", "true" -> true
        else -> false
    }


/** Checks the standard false value representations. */
fun String?.isFalseValue(): Boolean =
    when(this?.lowercase()) {
        "0", "no", "false" -> true
        else -> false
    }

/**
 * Converts a string value to a boolean representation in the select formats.
 * Defaults to false if no match can be made.
 */
fun String?.toBooleanOrFalse(): Boolean =
    this.isTrueValue()

/**
 * Converts a string value to a boolean representation in the select formats.
 * Defaults to null if no match can be made.
 */
fun String?.toBooleanOrNull(): Boolean? =
    when {
        // Matching happens after lowercasing, so "YES" counts as true. Whitespace is not trimmed,
        // so " true" gives null.
        this.isTrueValue() -> true
        this.isFalseValue() -> false
        else -> null
    }
