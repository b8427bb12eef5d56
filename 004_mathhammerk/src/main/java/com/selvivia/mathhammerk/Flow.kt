package com.selvivia.mathhammerk

/**
 * A sequence of steps, each fed the previous step's result; run() returns the last step's count.
 */
interface Flow {
    var steps: List<Step>

    fun run(): Int
}
