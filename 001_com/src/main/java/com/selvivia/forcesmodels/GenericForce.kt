package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eForce

/**
 * Minimal [ForceInterface] for the `generic` [GameSystem]. Wraps the [RosterVO] in a
 * [W40k10eForce] and delegates the points/subdivisions surface to it.
 */
class GenericForce(override val roster: RosterVO) : ForceInterface {
    /**
     * This reports generic even though all totals come from the W40k10eForce delegate below.
     */
    override val gameSystem: GameSystem = GameSystem.generic

    // Every points total and subdivision is delegated here.
    private val delegate = W40k10eForce(roster)

    /**
     * The name is read straight from the roster, not from the delegate.
     */
    override fun name(): String = roster.name
    override val primaryCost: Int get() = delegate.primaryCost
    override val secondaryCost: Int? get() = delegate.secondaryCost
    override val tertiaryCost: Int? get() = delegate.tertiaryCost

    override val subdivisions: List<SubdivisionInterface> get() = delegate.subdivisions
}
