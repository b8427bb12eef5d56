/*
 * Picks the drawable shown for each game system. Editions of the same line share one icon,
 * unrelated systems may also share one, and any system not named here falls through to the shield.
 */
package com.selvivia.forcescore.compose

import com.selvivia.forcesmodels.GameSystem
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.gs_crown
import forces.forcescore.generated.resources.gs_fighter_jet
import forces.forcescore.generated.resources.gs_flag
import forces.forcescore.generated.resources.gs_football
import forces.forcescore.generated.resources.gs_nature
import forces.forcescore.generated.resources.gs_point_scan
import forces.forcescore.generated.resources.gs_shield
import forces.forcescore.generated.resources.gs_sparkles
import forces.forcescore.generated.resources.gs_space_shuttle
import forces.forcescore.generated.resources.icons8_skull
import forces.forcescore.generated.resources.symbol_star_24
import org.jetbrains.compose.resources.DrawableResource

fun gameSystemIconResource(gameSystem: GameSystem): DrawableResource {
    // The else branch means the when still compiles when GameSystem gains entries; those entries
    // get the shield until they are listed here.
    return when (gameSystem) {
        // Every listed 40k edition uses the point-scan icon, which Legions Imperialis, Kill Team
        // and Adeptus Titanicus also use below.
        GameSystem.warhammer40k2ndEdition,
        GameSystem.warhammer40k4thEdition,
        GameSystem.warhammer40k9thEdition,
        GameSystem.warhammer40k10thEdition,
        GameSystem.warhammer40k11thEdition -> Res.drawable.gs_point_scan

        GameSystem.warhammerTheOldWorld -> Res.drawable.gs_flag

        GameSystem.warhammerLegionsImperialis -> Res.drawable.gs_point_scan
        GameSystem.warhammerTheHorusHeresy2ndEdition,
        GameSystem.warhammerTheHorusHeresy3rdEdition -> Res.drawable.gs_crown

        GameSystem.killTeam1stEdition,
        GameSystem.killTeam2ndEdition,
        GameSystem.killTeam3rdEdition -> Res.drawable.gs_point_scan

        GameSystem.middleEarth,
        GameSystem.middleEarthWarOfTheRohirrim -> Res.drawable.gs_nature

        // Mordheim and Bushido share the sparkles icon.
        GameSystem.mordheim -> Res.drawable.gs_sparkles

        GameSystem.aeronauticaImperialis -> Res.drawable.gs_fighter_jet

        GameSystem.bushido -> Res.drawable.gs_sparkles

        GameSystem.starcraft -> Res.drawable.symbol_star_24

        GameSystem.trenchCrusade -> Res.drawable.icons8_skull

        // Both Blood Bowl entries use the football icon.
        GameSystem.bloodBowl,
        GameSystem.bloodBowl3rdEdition -> Res.drawable.gs_football

        GameSystem.adeptusTitanicus -> Res.drawable.gs_point_scan

        // Both fleet games use the space-shuttle icon.
        GameSystem.dropfleetCommander,
        GameSystem.battlefleetGothic -> Res.drawable.gs_space_shuttle

        else -> Res.drawable.gs_shield
    }
}
