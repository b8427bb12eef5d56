package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Per-source breakdown of a milestone measurement; carried through [MetaMilestoneDTO.measuredIn],
 * no field of it is read.
 */
@Serializable
class MilestoneSourceBreakdownDTO
