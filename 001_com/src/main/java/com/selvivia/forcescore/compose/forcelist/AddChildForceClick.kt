package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.helpers.ChildForceHelper

/** Forwards the tap on a child force option to the add callback. */
private class AddChildForceClick(
    private val onAddChildForce: (ChildForceHelper.ChildForceOption) -> Unit,
    private val option: ChildForceHelper.ChildForceOption,
) : () -> Unit {
    /**
     * The option is fixed at construction, so every tap passes that same option.
     */
    override fun invoke() = onAddChildForce(option)
}
