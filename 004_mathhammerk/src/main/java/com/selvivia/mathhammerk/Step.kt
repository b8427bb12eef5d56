package com.selvivia.mathhammerk

/**
 * One stage of a [Flow]: needing is the roll this stage succeeds on, and process turns the
 * previous stage's result into this stage's.
 */
class Step(val name: String, val needing: Int, val process: (Step, StepResult) -> StepResult)
