/*
 * Wraps one child force option and its add callback into a no-argument click handler for an option
 * row.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.helpers.ChildForceHelper

/**
 * Onclick for a child force option row.
 */
private class AddChildForceRowClick(
    private val onAddChildForce: (ChildForceHelper.ChildForceOption) -> Unit,
    private val option: ChildForceHelper.ChildForceOption,
) : () -> Unit {
    /**
     * Passes the captured option unchanged to the callback.
     */
    override fun invoke() = onAddChildForce(option)
}
