/*
 * A StepResult that only carries the count it is built with.
 */
package com.selvivia.mathhammerk

class GenericStepResult(override val result: Int) : StepResult
