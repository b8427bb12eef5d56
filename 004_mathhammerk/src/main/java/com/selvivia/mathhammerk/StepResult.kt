package com.selvivia.mathhammerk

/**
 * The count a [Step] hands on to the next one.
 */
interface StepResult {
    val result: Int
}
