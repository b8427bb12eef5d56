/*
 * Chooses a force model for a parsed roster by its exact game system name. The single name table
 * lives in createOrNull. create and createOrGeneric differ only in what happens when no name
 * matches: create throws, while createOrGeneric falls back to GenericForce. Each match builds a
 * new force object around the RosterVO passed in.
 */
package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.adeptustitanicus.ATForce
import com.selvivia.forcesmodels.aeronauticaimperialis.AIForce
import com.selvivia.forcesmodels.battlefleetgothic.BFGForce
import com.selvivia.forcesmodels.bloodbowl.BBForce
import com.selvivia.forcesmodels.bushido.BushidoForce
import com.selvivia.forcesmodels.dropfleetcommander.DFCForce
import com.selvivia.forcesmodels.killteam2e.KT2eForce
import com.selvivia.forcesmodels.killteam3e.KT3eForce
import com.selvivia.forcesmodels.middleearth.MEForce
import com.selvivia.forcesmodels.mordheim.MForce
import com.selvivia.forcesmodels.starcraft.SCForce
import com.selvivia.forcesmodels.trenchcrusade.TCForce
import com.selvivia.forcesmodels.warcry.WCForce
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eForce
import com.selvivia.forcesmodels.warhammer40k11e.W40k11eForce
import com.selvivia.forcesmodels.warhammer40k2e.W40k2eForce
import com.selvivia.forcesmodels.warhammer40k4e.W40k4eForce
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eForce
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSForce
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eForce
import com.selvivia.forcesmodels.warhammerarmiesproject.WAPForce
import com.selvivia.forcesmodels.warhammerlegionsimperialis.HHLIForce
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eForce
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eForce
import com.selvivia.forcesmodels.warhammertheoldworld.WTOWForce
import com.selvivia.forcesmodels.waroftheroihirrim.WRForce

object RosterForceFactory {
    /**
     * Throws a plain Exception that names the unmatched system. For example, a roster whose
     * gameSystemName is "Chess" fails with "Game system not yet supported: Chess". Exceptions
     * thrown by a matched force's constructor also propagate.
     */
    @Throws(Exception::class)
    fun create(roster: RosterVO): ForceInterface =
        createOrNull(roster) ?: throw Exception("Game system not yet supported: ${roster.gameSystemName}")

    /**
     * Never throws for an unknown system name, because the roster is wrapped in GenericForce
     * instead. A matched force's constructor can still throw.
     */
    fun createOrGeneric(roster: RosterVO): ForceInterface =
        createOrNull(roster) ?: GenericForce(roster)

    /**
     * Matching is exact and case-sensitive, so spacing and punctuation must agree. Several names
     * share one model: both Horus Heresy (2022) spellings map to WHH2eForce, and both Middle Earth
     * spellings map to MEForce. The 8th and 9th edition 40,000 names both map to W40k9eForce, and
     * "wh40k-10e_main" maps to W40k10eForce like the 10th edition name. Any unlisted name returns
     * null, so supporting a new system or spelling means adding a branch here.
     */
    private fun createOrNull(roster: RosterVO): ForceInterface? = when (roster.gameSystemName) {
        "Adeptus Titanicus 2018" -> ATForce(roster)
        "Age of Sigmar" -> WAOSForce(roster)
        "Age of Sigmar 4.0" -> WAOS4eForce(roster)
        "Battlefleet Gothic" -> BFGForce(roster)
        "Blood Bowl" -> BBForce(roster)
        "Bushido: Risen Sun" -> BushidoForce(roster)
        "Dropfleet Commander (2024)" -> DFCForce(roster)
        "Horus Heresy (2022)" -> WHH2eForce(roster)
        "Warhammer Armies Project" -> WAPForce(roster)
        "(HH V2) Horus Heresy (2022)" -> WHH2eForce(roster)
        "Horus Heresy 3rd Edition" -> WHH3eForce(roster)
        "Horus Heresy: Legions Imperialis" -> HHLIForce(roster)
        "Mordheim" -> MForce(roster)
        "Middle Earth Strategy Battle Game" -> MEForce(roster)
        "Middle-Earth Strategy Battle Game" -> MEForce(roster)
        "Middle-Earth Strategy Battle Game v2 - War of the Rohirrim" -> WRForce(roster)
        "Starcraft The Miniature Game" -> SCForce(roster)
        "Trench Crusade" -> TCForce(roster)
        "Warhammer 40,000 11th Edition" -> W40k11eForce(roster)
        "Warhammer 40k 2nd Edition" -> W40k2eForce(roster)
        "Warhammer 40,000 4th Edition" -> W40k4eForce(roster)
        "Warhammer 40,000 8th Edition" -> W40k9eForce(roster)
        "Warhammer 40,000 9th Edition" -> W40k9eForce(roster)
        "Warhammer 40,000 10th Edition" -> W40k10eForce(roster)
        "Warhammer 40,000: Aeronautica Imperialis" -> AIForce(roster)
        "Warhammer 40,000: Kill Team (2021)" -> KT2eForce(roster)
        "Warhammer 40,000: Kill Team (2024)" -> KT3eForce(roster)
        "Warhammer The Old World" -> WTOWForce(roster)
        "Warhammer Age of Sigmar: Warcry" -> WCForce(roster)
        "wh40k-10e_main" -> W40k10eForce(roster)
        else -> null
    }
}
