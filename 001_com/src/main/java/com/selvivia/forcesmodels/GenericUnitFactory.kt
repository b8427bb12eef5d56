/*
 * Picks a unit wrapper class for a game system and builds it from a raw selection. The main create
 * overload branches on the nullable GameSystem, and the string overload turns a repo name into a
 * GameSystem before delegating to it. createOrGeneric calls create and, when that gives null,
 * tries the 10th edition 40k wrapper instead. An exception from any wrapper constructor is caught,
 * logged at debug level and turned into null, so every caller must handle a null result.
 */
package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcesmodels.adeptustitanicus.ATUnit
import com.selvivia.forcesmodels.aeronauticaimperialis.AIUnit
import com.selvivia.forcesmodels.battlefleetgothic.BFGUnit
import com.selvivia.forcesmodels.bloodbowl.BBUnit
import com.selvivia.forcesmodels.bushido.BushidoUnit
import com.selvivia.forcesmodels.dropfleetcommander.DFCUnit
import com.selvivia.forcesmodels.killteam2e.KT2eUnit
import com.selvivia.forcesmodels.killteam3e.KT3eUnit
import com.selvivia.forcesmodels.middleearth.MEUnit
import com.selvivia.forcesmodels.mordheim.MUnit
import com.selvivia.forcesmodels.starcraft.SCUnit
import com.selvivia.forcesmodels.trenchcrusade.TCUnit
import com.selvivia.forcesmodels.warcry.WCUnit
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eUnit
import com.selvivia.forcesmodels.warhammer40k11e.W40k11eUnit
import com.selvivia.forcesmodels.warhammer40k2e.W40k2eUnit
import com.selvivia.forcesmodels.warhammer40k4e.W40k4eUnit
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eUnit
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSUnit
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit
import com.selvivia.forcesmodels.warhammerarmiesproject.WAPUnit
import com.selvivia.forcesmodels.warhammerlegionsimperialis.HHLIUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eUnit
import com.selvivia.forcesmodels.warhammertheoldworld.WTOWUnit
import com.selvivia.forcesmodels.waroftheroihirrim.WRUnit

/**
 * Entry point for wrapping raw [SelectionVO] objects into typed [GenericUnit] instances.
 * When a specific game system class throws, the factory logs it and returns null.
 */
object GenericUnitFactory {
    /**
     * Creates a [GenericUnit] for the given [selection], routing to the game-system-specific subclass.
     * Returns null if [gameSystem] is null, generic or Kill Team 1st edition, or if instantiation fails.
     */
    @Suppress("LongParameterList")
    fun create(gameSystem: GameSystem?, selection: SelectionVO, resources: RosterEditingResources? = null, roster: RosterVO? = null, force: ForceVO? = null): GenericUnit? {
        // The try covers the whole when expression, so an exception thrown inside any wrapper
        // constructor lands in the catch below instead of reaching the caller.
        try {
            // There is no else branch, so the compiler makes this expression cover null and every
            // GameSystem value; adding a new value to GameSystem means adding a branch here.
            return when (gameSystem) {
                // Only this branch and the 11th edition branch pass on resources, roster and
                // force, and each may still be null when the caller leaves it out.
                GameSystem.warhammer40k10thEdition -> W40k10eUnit(selection, resources, roster, force)
                GameSystem.warhammer40k11thEdition -> W40k11eUnit(selection, resources, roster, force)
                // From here on, each wrapper is built from the selection alone, and any resources,
                // roster or force passed in are ignored.
                GameSystem.warhammer40k9thEdition -> W40k9eUnit(selection)
                GameSystem.warhammer40k4thEdition -> W40k4eUnit(selection)
                GameSystem.warhammer40k2ndEdition -> W40k2eUnit(selection)

                // No dedicated model for these systems.
                null, GameSystem.generic, GameSystem.killTeam1stEdition -> null

                GameSystem.warhammerAgeOfSigmar4thEdition -> WAOS4eUnit(selection)
                GameSystem.warhammerAgeOfSigmar -> WAOSUnit(selection)
                GameSystem.killTeam3rdEdition -> KT3eUnit(selection)
                GameSystem.killTeam2ndEdition -> KT2eUnit(selection)
                GameSystem.aeronauticaImperialis -> AIUnit(selection)
                GameSystem.warcry -> WCUnit(selection)
                // Both Blood Bowl values build the same wrapper class.
                GameSystem.bloodBowl, GameSystem.bloodBowl3rdEdition -> BBUnit(selection)
                GameSystem.battlefleetGothic -> BFGUnit(selection)
                GameSystem.adeptusTitanicus -> ATUnit(selection)
                // The two Horus Heresy editions build different classes that come from the same
                // package.
                GameSystem.warhammerTheHorusHeresy2ndEdition -> WHH2eUnit(selection)
                GameSystem.warhammerTheHorusHeresy3rdEdition -> WHH3eUnit(selection)
                GameSystem.warhammerLegionsImperialis -> HHLIUnit(selection)
                GameSystem.warhammerTheOldWorld -> WTOWUnit(selection)
                GameSystem.warhammerArmiesProject -> WAPUnit(selection)
                GameSystem.middleEarth -> MEUnit(selection)
                GameSystem.middleEarthWarOfTheRohirrim -> WRUnit(selection)
                GameSystem.trenchCrusade -> TCUnit(selection)
                GameSystem.starcraft -> SCUnit(selection)
                GameSystem.mordheim -> MUnit(selection)
                GameSystem.dropfleetCommander -> DFCUnit(selection)
                GameSystem.bushido -> BushidoUnit(selection)
            }
        } catch (e: Exception) {
            // If the exception has no message, the template prints "null" after the colon.
            com.selvivia.forcescore.helpers.ForcesLog.d("[GenericUnitFactory] $gameSystem '${selection.name}': ${e.message}")
            // Because this returns null, the caller cannot tell a failed constructor apart from a
            // system that has no wrapper.
            return null
        }
    }

    /** Alias for [create] that resolves the game system from its associated repo name. */
    @Suppress("LongParameterList")
    fun create(gameSystemName: String?, selection: SelectionVO, resources: RosterEditingResources? = null, roster: RosterVO? = null, force: ForceVO? = null): GenericUnit? {
        // A null name skips the lookup, and a lookup that finds nothing also gives null; either
        // way create then returns null.
        val gameSystem = gameSystemName?.let { GameSystemUtils.gameSystemFromAssociatedRepo(it) }
        return create(gameSystem, selection, resources, roster, force)
    }

    /** Returns the typed [GenericUnit] for [gameSystem], or a plain [W40k10eUnit] as a fallback. */
    @Suppress("LongParameterList")
    fun createOrGeneric(gameSystem: GameSystem?, selection: SelectionVO, resources: RosterEditingResources? = null, roster: RosterVO? = null, force: ForceVO? = null): GenericUnit? {
        // The fallback runs whenever create returns null, whether from an exception or from null,
        // generic or killTeam1stEdition. For example, GameSystem.generic makes create return null,
        // so a W40k10eUnit is built from the same arguments.
        return create(gameSystem, selection, resources, roster, force) ?: try {
            // The fallback does not check which system was asked for, so units from any system may
            // end up in the 10th edition 40k wrapper.
            W40k10eUnit(selection, resources, roster, force)
        } catch (e: Exception) {
            // A separate log prefix tells a failed fallback apart from a failure inside create.
            com.selvivia.forcescore.helpers.ForcesLog.d("[GenericUnitFactory] generic fallback '${selection.name}': ${e.message}")
            // The result is null only when the typed wrapper and the fallback both give nothing.
            null
        }
    }
}
