package com.selvivia.forcesmodels.viewmodels

/**
 * Checks if Room already has stratagem data.
 */
class HasRoomDataCheck(
    private val viewModel: StrategemsViewModel
) {

    suspend operator fun invoke(): Boolean {
        val count = viewModel.repository.getStratagemCount()
        // A single stored stratagem is enough to report data as present.
        return count > 0
    }
}
