/*
 * Maps each ForcesIcon value to a Compose Multiplatform drawable resource, or to null when no
 * drawable is bound to it. The one function holds no state and has no side effects, so calls may
 * come in any order and a given value always maps to the same accessor. A caller passes a
 * ForcesIcon, the when expression picks the matching branch, and the generated Res.drawable
 * accessor, or null, is returned. Several values share one drawable, and each import above is an
 * accessor that at least one branch returns.
 */
package com.selvivia.forcescore.utils

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.aeldari__eldar__eye_of_asuryan__gods_
import forces.forcescore.generated.resources.bolter_mkv_02
import forces.forcescore.generated.resources.factions_chaos_khorne_bloodbound
import forces.forcescore.generated.resources.factions_chaos_khorne_daemons
import forces.forcescore.generated.resources.factions_chaos_nurgle_daemons
import forces.forcescore.generated.resources.factions_chaos_slaanesh_daemons
import forces.forcescore.generated.resources.factions_chaos_tzeentch_daemons
import forces.forcescore.generated.resources.factions_death_nighthaunt
import forces.forcescore.generated.resources.factions_destruction_bonesplitterz
import forces.forcescore.generated.resources.factions_order_cities_of_sigmar
import forces.forcescore.generated.resources.factions_order_sylvaneth
import forces.forcescore.generated.resources.fighters_priest
import forces.forcescore.generated.resources.fighters_ally
import forces.forcescore.generated.resources.fighters_agile
import forces.forcescore.generated.resources.fighters_beast
import forces.forcescore.generated.resources.fighters_berserker
import forces.forcescore.generated.resources.fighters_brute
import forces.forcescore.generated.resources.fighters_bulwark
import forces.forcescore.generated.resources.fighters_champion
import forces.forcescore.generated.resources.fighters_destroyer
import forces.forcescore.generated.resources.fighters_elite
import forces.forcescore.generated.resources.fighters_fly
import forces.forcescore.generated.resources.fighters_frenzied
import forces.forcescore.generated.resources.fighters_icon_bearer
import forces.forcescore.generated.resources.fighters_leader
import forces.forcescore.generated.resources.fighters_minion
import forces.forcescore.generated.resources.fighters_mount
import forces.forcescore.generated.resources.fighters_mystic
import forces.forcescore.generated.resources.fighters_ferocious
import forces.forcescore.generated.resources.fighters_scout
import forces.forcescore.generated.resources.fighters_sentience
import forces.forcescore.generated.resources.fighters_gargantuan
import forces.forcescore.generated.resources.fighters_terrifying
import forces.forcescore.generated.resources.fighters_thrall
import forces.forcescore.generated.resources.fighters_trapper
import forces.forcescore.generated.resources.fighters_warrior
import forces.forcescore.generated.resources.grand_alliance_chaos
import forces.forcescore.generated.resources.grand_alliance_death
import forces.forcescore.generated.resources.grand_alliance_destruction
import forces.forcescore.generated.resources.grand_alliance_order
import forces.forcescore.generated.resources.group_imperialis_forces
import forces.forcescore.generated.resources.group_mechanicum
import forces.forcescore.generated.resources.heretic_astartes__chaos__chaos_space_marines_
import forces.forcescore.generated.resources.icons8_bull
import forces.forcescore.generated.resources.icons8_castle
import forces.forcescore.generated.resources.icons8_catapult
import forces.forcescore.generated.resources.icons8_coach
import forces.forcescore.generated.resources.icons8_crescent_moon
import forces.forcescore.generated.resources.icons8_diamond
import forces.forcescore.generated.resources.icons8_explosion
import forces.forcescore.generated.resources.icons8_fighter_jet
import forces.forcescore.generated.resources.icons8_footsteps
import forces.forcescore.generated.resources.icons8_gauntlet_gloves
import forces.forcescore.generated.resources.icons8_grenade
import forces.forcescore.generated.resources.icons8_horse
import forces.forcescore.generated.resources.icons8_horseback_riding
import forces.forcescore.generated.resources.icons8_katana
import forces.forcescore.generated.resources.icons8_laser_beam
import forces.forcescore.generated.resources.icons8_laurel_wreath
import forces.forcescore.generated.resources.icons8_lightning_bolt
import forces.forcescore.generated.resources.icons8_mage_staff
import forces.forcescore.generated.resources.icons8_meditation
import forces.forcescore.generated.resources.icons8_monster_face
import forces.forcescore.generated.resources.icons8_parkour
import forces.forcescore.generated.resources.icons8_play
import forces.forcescore.generated.resources.icons8_plus
import forces.forcescore.generated.resources.icons8_robot_2
import forces.forcescore.generated.resources.icons8_skull
import forces.forcescore.generated.resources.icons8_smoke_90
import forces.forcescore.generated.resources.icons8_space_shuttle
import forces.forcescore.generated.resources.icons8_spartan_helmet
import forces.forcescore.generated.resources.icons8_strength
import forces.forcescore.generated.resources.icons8_tank
import forces.forcescore.generated.resources.icons8_tentacles
import forces.forcescore.generated.resources.icons8_tornado
import forces.forcescore.generated.resources.icons8_tower
import forces.forcescore.generated.resources.icons8_u_turn
import forces.forcescore.generated.resources.icons8_water_element
import forces.forcescore.generated.resources.icons8_waypoint_map
import forces.forcescore.generated.resources.icons8_wings
import forces.forcescore.generated.resources.gs_crown
import forces.forcescore.generated.resources.imperium_of_man
import forces.forcescore.generated.resources.misc_circle
import forces.forcescore.generated.resources.monsters_chaotic_beasts
import forces.forcescore.generated.resources.orks
import forces.forcescore.generated.resources.stat_feel_no_pain
import forces.forcescore.generated.resources.stat_fly
import forces.forcescore.generated.resources.stat_ward_save
import forces.forcescore.generated.resources.symbol_block_24
import forces.forcescore.generated.resources.symbol_blur_on_24
import forces.forcescore.generated.resources.symbol_book_24
import forces.forcescore.generated.resources.symbol_campaign_24
import forces.forcescore.generated.resources.symbol_casino_24
import forces.forcescore.generated.resources.symbol_clock_loader_40_24
import forces.forcescore.generated.resources.symbol_domino_mask_24
import forces.forcescore.generated.resources.symbol_edit_note
import forces.forcescore.generated.resources.symbol_favorite_24
import forces.forcescore.generated.resources.symbol_flag_24
import forces.forcescore.generated.resources.symbol_keyboard_capslock_24
import forces.forcescore.generated.resources.symbol_link_24
import forces.forcescore.generated.resources.symbol_map_24
import forces.forcescore.generated.resources.symbol_paw_24
import forces.forcescore.generated.resources.symbol_pest_control_24
import forces.forcescore.generated.resources.symbol_settings_24
import forces.forcescore.generated.resources.symbol_shield_24
import forces.forcescore.generated.resources.symbol_speed_24
import forces.forcescore.generated.resources.symbol_square_foot_24
import forces.forcescore.generated.resources.symbol_sports_football_24
import forces.forcescore.generated.resources.symbol_star_24
import forces.forcescore.generated.resources.symbol_target_24
import org.jetbrains.compose.resources.DrawableResource

/**
 * Declared as an object because the mapping needs no instance data, so callers use
 * IconResolver.drawableForIcon without constructing anything.
 */
object IconResolver {
    /**
     * The when is the function's value and has no else branch, so the compiler requires a branch
     * for every ForcesIcon value; adding a value to ForcesIcon without a line here stops the build
     * instead of quietly producing null. The nullable return type lets a branch answer null, so
     * every caller must handle that case before drawing. For example, ForcesIcon.wounds returns
     * Res.drawable.symbol_favorite_24, while ForcesIcon.roleInducements returns null.
     */
    fun drawableForIcon(icon: ForcesIcon): DrawableResource? = when (icon) {
        // Each accessor name comes from a resource file name in the drawable resources, so
        // renaming such a file changes the generated accessor and breaks both the matching import
        // and every branch that returns it.
        ForcesIcon.wounds -> Res.drawable.symbol_favorite_24
        ForcesIcon.movement -> Res.drawable.symbol_square_foot_24
        ForcesIcon.shield -> Res.drawable.symbol_shield_24
        ForcesIcon.save -> Res.drawable.symbol_casino_24
        ForcesIcon.leadership -> Res.drawable.symbol_campaign_24
        ForcesIcon.flag -> Res.drawable.symbol_flag_24
        ForcesIcon.speed -> Res.drawable.symbol_speed_24
        ForcesIcon.clock -> Res.drawable.symbol_clock_loader_40_24
        ForcesIcon.link -> Res.drawable.symbol_link_24
        // healthCross and ward use stat_ drawables rather than symbol_ ones, as fly does further
        // down; each of the three stat_ accessors is returned by exactly one branch.
        ForcesIcon.healthCross -> Res.drawable.stat_feel_no_pain
        ForcesIcon.ward -> Res.drawable.stat_ward_save
        ForcesIcon.target -> Res.drawable.symbol_target_24
        ForcesIcon.blur -> Res.drawable.symbol_blur_on_24
        ForcesIcon.football -> Res.drawable.symbol_sports_football_24
        // From here through laserBeam the values return icons8_ accessors; mageStaff shares its
        // accessor with roleWizard below, so replacing that one resource file changes both icons.
        ForcesIcon.strength -> Res.drawable.icons8_strength
        ForcesIcon.parkour -> Res.drawable.icons8_parkour
        ForcesIcon.footsteps -> Res.drawable.icons8_footsteps
        ForcesIcon.katana -> Res.drawable.icons8_katana
        ForcesIcon.meditation -> Res.drawable.icons8_meditation
        ForcesIcon.crescentMoon -> Res.drawable.icons8_crescent_moon
        ForcesIcon.mageStaff -> Res.drawable.icons8_mage_staff
        ForcesIcon.uTurn -> Res.drawable.icons8_u_turn
        ForcesIcon.laserBeam -> Res.drawable.icons8_laser_beam
        // chief is the only branch that returns gs_crown, and trait on the next line is the only
        // one that returns symbol_star_24.
        ForcesIcon.chief -> Res.drawable.gs_crown
        ForcesIcon.trait -> Res.drawable.symbol_star_24
        ForcesIcon.relic -> Res.drawable.icons8_diamond
        ForcesIcon.mountTrait -> Res.drawable.icons8_horseback_riding
        ForcesIcon.notes -> Res.drawable.symbol_edit_note
        ForcesIcon.terrain -> Res.drawable.icons8_castle
        ForcesIcon.endlessSpell -> Res.drawable.icons8_tornado
        ForcesIcon.incarnate -> Res.drawable.icons8_water_element
        ForcesIcon.fly -> Res.drawable.stat_fly
        ForcesIcon.grenade -> Res.drawable.icons8_grenade
        ForcesIcon.smoke -> Res.drawable.icons8_smoke_90
        // These four values return the same drawables as warcryKhorneDaemons, warcryNurgleDaemons,
        // warcrySlaaneshDaemons and warcryTzeentchDaemons further down, so each pair always
        // renders identically.
        ForcesIcon.khorne -> Res.drawable.factions_chaos_khorne_daemons
        ForcesIcon.nurgle -> Res.drawable.factions_chaos_nurgle_daemons
        ForcesIcon.slaanesh -> Res.drawable.factions_chaos_slaanesh_daemons
        ForcesIcon.tzeentch -> Res.drawable.factions_chaos_tzeentch_daemons
        // Role values begin here. roleWizard reuses icons8_mage_staff, the accessor mageStaff
        // returns, and rolePriest on the next line reuses fighters_priest, which warcryPriest also
        // returns.
        ForcesIcon.roleWizard -> Res.drawable.icons8_mage_staff
        ForcesIcon.rolePriest -> Res.drawable.fighters_priest
        ForcesIcon.roleLeader -> Res.drawable.icons8_laurel_wreath
        ForcesIcon.roleHero -> Res.drawable.icons8_skull
        ForcesIcon.roleFlyer -> Res.drawable.icons8_wings
        // roleElite returns symbol_shield_24, the same drawable as shield, so a screen showing
        // both values cannot tell them apart by icon alone.
        ForcesIcon.roleElite -> Res.drawable.symbol_shield_24
        ForcesIcon.roleInfantry -> Res.drawable.icons8_play
        ForcesIcon.roleBattleline -> Res.drawable.icons8_spartan_helmet
        ForcesIcon.roleVehicle -> Res.drawable.icons8_tank
        ForcesIcon.roleMounted -> Res.drawable.icons8_horse
        ForcesIcon.roleMonster -> Res.drawable.icons8_monster_face
        ForcesIcon.roleBeast -> Res.drawable.symbol_paw_24
        ForcesIcon.roleSwarm -> Res.drawable.symbol_pest_control_24
        ForcesIcon.roleFastAttack -> Res.drawable.icons8_lightning_bolt
        ForcesIcon.roleHeavySupport -> Res.drawable.icons8_explosion
        ForcesIcon.roleAgent -> Res.drawable.symbol_domino_mask_24
        ForcesIcon.roleArtillery -> Res.drawable.icons8_catapult
        ForcesIcon.roleBehemoth -> Res.drawable.icons8_tentacles
        ForcesIcon.roleFortification -> Res.drawable.icons8_tower
        // roleTransport is the only branch that returns symbol_keyboard_capslock_24.
        ForcesIcon.roleTransport -> Res.drawable.symbol_keyboard_capslock_24
        ForcesIcon.roleLordOfWar -> Res.drawable.icons8_gauntlet_gloves
        ForcesIcon.roleTitan -> Res.drawable.icons8_robot_2
        ForcesIcon.roleFighter -> Res.drawable.icons8_fighter_jet
        ForcesIcon.roleCruiser -> Res.drawable.icons8_space_shuttle
        ForcesIcon.roleHeroOfLegend -> Res.drawable.icons8_waypoint_map
        // roleHeroOfValour shares symbol_campaign_24 with leadership, and rolePlayer three lines
        // down shares symbol_sports_football_24 with football; changing either resource file
        // changes both values of its pair.
        ForcesIcon.roleHeroOfValour -> Res.drawable.symbol_campaign_24
        ForcesIcon.roleHeroOfFortitude -> Res.drawable.icons8_bull
        ForcesIcon.roleTeamManagement -> Res.drawable.icons8_coach
        ForcesIcon.rolePlayer -> Res.drawable.symbol_sports_football_24
        // roleInducements is the first branch that yields null, so for this value the caller
        // receives no resource and decides for itself what, if anything, to draw.
        ForcesIcon.roleInducements -> null
        ForcesIcon.roleBattleSize -> Res.drawable.symbol_map_24
        ForcesIcon.roleConfiguration -> Res.drawable.symbol_settings_24
        ForcesIcon.roleAlliedUnits -> Res.drawable.icons8_plus
        ForcesIcon.roleReference -> Res.drawable.symbol_book_24
        // roleTraitor, hereticAstartes and groupChaosSpaceMarines all return
        // heretic_astartes__chaos__chaos_space_marines_, the one accessor reached from three
        // branches.
        ForcesIcon.roleTraitor -> Res.drawable.heretic_astartes__chaos__chaos_space_marines_
        ForcesIcon.roleUnknown -> Res.drawable.symbol_block_24
        ForcesIcon.hereticAstartes -> Res.drawable.heretic_astartes__chaos__chaos_space_marines_
        // groupOrder through groupDestruction return the same grand_alliance_ accessors as the
        // four warcryAlliance values below, so each grand_alliance_ drawable is reached from at
        // least two branches, and grand_alliance_order from a third as well, warcrySeraphon.
        ForcesIcon.groupOrder -> Res.drawable.grand_alliance_order
        ForcesIcon.groupChaos -> Res.drawable.grand_alliance_chaos
        ForcesIcon.groupDeath -> Res.drawable.grand_alliance_death
        ForcesIcon.groupDestruction -> Res.drawable.grand_alliance_destruction
        ForcesIcon.groupImperium -> Res.drawable.imperium_of_man
        ForcesIcon.groupImperialisForces -> Res.drawable.group_imperialis_forces
        // groupSpaceMarines and groupLegionesAstartes both return bolter_mkv_02, so the two values
        // are drawn the same.
        ForcesIcon.groupSpaceMarines -> Res.drawable.bolter_mkv_02
        ForcesIcon.groupLegionesAstartes -> Res.drawable.bolter_mkv_02
        ForcesIcon.groupChaosSpaceMarines -> Res.drawable.heretic_astartes__chaos__chaos_space_marines_
        ForcesIcon.groupAeldari -> Res.drawable.aeldari__eldar__eye_of_asuryan__gods_
        // groupXenos is the only branch that returns the orks accessor.
        ForcesIcon.groupXenos -> Res.drawable.orks
        ForcesIcon.groupMechanicum -> Res.drawable.group_mechanicum
        // Warcry values begin here. warcryGeneric returns misc_circle, and most of the values down
        // to warcryWarrior return the fighters_ accessor carrying the same word, for example
        // warcryBrute to fighters_brute.
        ForcesIcon.warcryGeneric -> Res.drawable.misc_circle
        ForcesIcon.warcryAlly -> Res.drawable.fighters_ally
        ForcesIcon.warcryAgile -> Res.drawable.fighters_agile
        ForcesIcon.warcryBeast -> Res.drawable.fighters_beast
        ForcesIcon.warcryBerserker -> Res.drawable.fighters_berserker
        // warcryBladeborn yields null; in the span from warcryGeneric to warcryWarrior it is the
        // only branch that does, so every other value in that span has a drawable.
        ForcesIcon.warcryBladeborn -> null
        ForcesIcon.warcryBrute -> Res.drawable.fighters_brute
        ForcesIcon.warcryBulwark -> Res.drawable.fighters_bulwark
        ForcesIcon.warcryChampion -> Res.drawable.fighters_champion
        ForcesIcon.warcryDestroyer -> Res.drawable.fighters_destroyer
        ForcesIcon.warcryElite -> Res.drawable.fighters_elite
        ForcesIcon.warcryFly -> Res.drawable.fighters_fly
        ForcesIcon.warcryFrenzied -> Res.drawable.fighters_frenzied
        ForcesIcon.warcryIconBearer -> Res.drawable.fighters_icon_bearer
        ForcesIcon.warcryLeader -> Res.drawable.fighters_leader
        ForcesIcon.warcryMinion -> Res.drawable.fighters_minion
        ForcesIcon.warcryMount -> Res.drawable.fighters_mount
        ForcesIcon.warcryMystic -> Res.drawable.fighters_mystic
        ForcesIcon.warcryFerocious -> Res.drawable.fighters_ferocious
        ForcesIcon.warcryScout -> Res.drawable.fighters_scout
        ForcesIcon.warcrySentience -> Res.drawable.fighters_sentience
        ForcesIcon.warcryGargantuan -> Res.drawable.fighters_gargantuan
        // warcryPriest returns fighters_priest, the same accessor as rolePriest, so the two values
        // render identically.
        ForcesIcon.warcryPriest -> Res.drawable.fighters_priest
        ForcesIcon.warcryTerrifying -> Res.drawable.fighters_terrifying
        ForcesIcon.warcryThrall -> Res.drawable.fighters_thrall
        ForcesIcon.warcryTrapper -> Res.drawable.fighters_trapper
        ForcesIcon.warcryWarrior -> Res.drawable.fighters_warrior
        // warcryMonstersChaoticBeasts is the only branch that returns monsters_chaotic_beasts.
        ForcesIcon.warcryMonstersChaoticBeasts -> Res.drawable.monsters_chaotic_beasts
        ForcesIcon.warcryAllianceChaos -> Res.drawable.grand_alliance_chaos
        ForcesIcon.warcryAllianceOrder -> Res.drawable.grand_alliance_order
        ForcesIcon.warcryAllianceDeath -> Res.drawable.grand_alliance_death
        ForcesIcon.warcryAllianceDestruction -> Res.drawable.grand_alliance_destruction
        // warcryKhorneDaemons shares its drawable with khorne, while warcryKhorneBloodbound on the
        // next line returns factions_chaos_khorne_bloodbound, which no other branch returns.
        ForcesIcon.warcryKhorneDaemons -> Res.drawable.factions_chaos_khorne_daemons
        ForcesIcon.warcryKhorneBloodbound -> Res.drawable.factions_chaos_khorne_bloodbound
        ForcesIcon.warcryNurgleDaemons -> Res.drawable.factions_chaos_nurgle_daemons
        ForcesIcon.warcrySlaaneshDaemons -> Res.drawable.factions_chaos_slaanesh_daemons
        ForcesIcon.warcryTzeentchDaemons -> Res.drawable.factions_chaos_tzeentch_daemons
        // Of the thirty-five branches from here to the end, thirty yield null; only
        // warcryBonesplitterz, warcryNighthaunt, warcryCitiesOfSigmar, warcrySylvaneth and
        // warcrySeraphon return a drawable.
        ForcesIcon.warcryTzeentchArcanites -> null
        ForcesIcon.warcryAskurganTrueblades -> null
        ForcesIcon.warcryBeastsOfChaos -> null
        // warcryBonesplitterz is the only branch that returns factions_destruction_bonesplitterz.
        ForcesIcon.warcryBonesplitterz -> Res.drawable.factions_destruction_bonesplitterz
        ForcesIcon.warcryCypherLords -> null
        ForcesIcon.warcryCorvusCabal -> null
        ForcesIcon.warcryChaosLegionnaires -> null
        ForcesIcon.warcryDarkoathSavagers -> null
        ForcesIcon.warcryDaughtersOfKhaine -> null
        ForcesIcon.warcryFleshEaterCourts -> null
        ForcesIcon.warcryJadeObelisk -> null
        ForcesIcon.warcryKruleboyz -> null
        ForcesIcon.warcryGloomspiteGitz -> null
        ForcesIcon.warcryHornsOfHashut -> null
        ForcesIcon.warcryIronjawz -> null
        ForcesIcon.warcryIronGolems -> null
        ForcesIcon.warcryLuminethRealmlords -> null
        // warcryNighthaunt returns factions_death_nighthaunt, which no other branch uses.
        ForcesIcon.warcryNighthaunt -> Res.drawable.factions_death_nighthaunt
        ForcesIcon.warcryOgorMawtribes -> null
        ForcesIcon.warcryOssiarchBonereapers -> null
        ForcesIcon.warcryTheUnmade -> null
        ForcesIcon.warcrySlavesToDarkness -> null
        ForcesIcon.warcrySkaven -> null
        ForcesIcon.warcrySoulblightGravelords -> null
        // warcryCitiesOfSigmar and warcrySylvaneth on the next line each return their own
        // factions_order_ accessor, reached from no other branch.
        ForcesIcon.warcryCitiesOfSigmar -> Res.drawable.factions_order_cities_of_sigmar
        ForcesIcon.warcrySylvaneth -> Res.drawable.factions_order_sylvaneth
        // warcrySeraphon returns grand_alliance_order, the same drawable as groupOrder and
        // warcryAllianceOrder, so these three values render identically.
        ForcesIcon.warcrySeraphon -> Res.drawable.grand_alliance_order
        // Every branch from here to the end yields null; giving one of them a drawable means
        // importing its generated accessor at the top and replacing null on that line, and no
        // other change is needed because the return type already allows either.
        ForcesIcon.warcryDaKunninKrew -> null
        ForcesIcon.warcryKainansReavers -> null
        ForcesIcon.warcryGrinkraksLooncourt -> null
        ForcesIcon.warcryGodswornHunt -> null
        ForcesIcon.warcryGrashnakDespoilers -> null
        ForcesIcon.warcryGnarlspiritPack -> null
        ForcesIcon.warcryStarbloodStalkers -> null
        // This last branch closes the when; a new ForcesIcon value may get its branch here or
        // anywhere else in the list, since each branch matches one distinct value and their order
        // does not change any result.
        ForcesIcon.warcryZarbagsGitz -> null
    }
}
