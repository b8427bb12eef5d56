/*
 * Wraps a view model's getMaxSelections as a one-argument function value that maps a
 * SelectionOption to its allowed maximum count.
 */
package com.selvivia.forcescore.viewmodels

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class EditSelectionViewModelDetectSelectionGroups1(receiverValue: Any) : FunctionReferenceImpl(1, receiverValue, EditSelectionViewModel::class.java, "getMaxSelections", "getMaxSelections(Lcom/selvivia/forcescore/viewmodels/SelectionOption;)I", 0), Function1<SelectionOption, Int> {    override fun invoke(p0: SelectionOption): Int {
        // The bound receiver must be an EditSelectionViewModel, or this cast throws
        // ClassCastException.
        return (receiver as EditSelectionViewModel).getMaxSelections(p0)
    }
}
