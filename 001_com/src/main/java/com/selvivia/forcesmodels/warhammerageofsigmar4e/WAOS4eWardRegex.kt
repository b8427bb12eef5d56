/*
 * Matches a whole label like "Ward (5+)" or "ward 4+", ignoring case, capturing the roll.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

import kotlin.text.RegexOption

private val wardRegex = "^ward\\s*\\(?(\\d\\+)\\)?$".toRegex(RegexOption.IGNORE_CASE)
