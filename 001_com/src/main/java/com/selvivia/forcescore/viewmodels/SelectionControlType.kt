/*
 * Lists the input control kinds for a selection, visible only within this module.
 */
package com.selvivia.forcescore.viewmodels

internal enum class SelectionControlType {
	CHECKBOX,
	RADIO,
	COUNTER,
	READONLY,
	MODEL_GROUP_CONTAINER,
}
