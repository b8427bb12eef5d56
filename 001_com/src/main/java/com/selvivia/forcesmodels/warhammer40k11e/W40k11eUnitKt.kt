@file:JvmName("W40k11eUnitKt")

package com.selvivia.forcesmodels.warhammer40k11e

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Match a numeric invuln like `4+`, `4+*`, `5+/6+`, optionally followed by
 * a parenthesised qualifier like `5+ (ranged only)`.
 */
internal val invulnValueRegex = Regex("""\d\+\*?(\s*/\s*\d\+\*?)*(\s*\([^)]*\))?""")

/**
 * Match a "Feel No Pain 3+" text at the start of the input, ignoring case.
 * Captures the threshold (e.g. `3+` or `3+*`).
 */
internal val feelNoPainRegex = Regex("""^feel no pain\s*\(?(\d\+\*?)\)?""", RegexOption.IGNORE_CASE)
