/*
 * Pulls numbers out of characteristic text, returning null when none is found.
 */
package com.selvivia.forcesmodels.battlefleetgothic

object BFGArmamentParsing {
    private val integer = Regex("""\d+""")
    private val leadingNumber = Regex("""^\s*(\d+)""")

    /**
     * "30cm/45cm" gives 45, the largest.
     */
    fun rangeCm(rangeSpeed: String): Int? =
        integer.findAll(rangeSpeed).mapNotNull { it.value.toIntOrNull() }.maxOrNull()

    /**
     * "4+" gives 4, but "D6" gives null.
     */
    fun strengthValue(firepowerStr: String): Int? =
        leadingNumber.find(firepowerStr)?.groupValues?.get(1)?.toIntOrNull()
}
