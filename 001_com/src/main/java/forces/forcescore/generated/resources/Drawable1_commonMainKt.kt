/*
 * Declares Compose Multiplatform DrawableResource handles, one for each image file in the drawable
 * folder of this generated resource directory, plus one function that puts them all into a map
 * supplied by the caller, keyed by name. Each handle is an extension property on Res.drawable, so
 * callers write Res.drawable.<name>. The handle is built on its first read and the same object is
 * returned afterward. Every handle pairs a "drawable:" id with one ResourceItem that has no
 * qualifiers. That item's path is the shared MD prefix plus "drawable/" plus the file name.
 * _collectCommonMainDrawable1Resources reads every property, which forces each lazy initializer to
 * run. It then stores each result under the bare name, so callers can look up a handle by string
 * instead of by property.
 */
package forces.forcescore.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * MD is the root folder prefix placed in front of every path in this file. Every path template
 * writes "${MD}drawable/..." with no separator between the two parts, so MD must keep its trailing
 * slash. Without it, the folder name and "drawable" would run together in every path. Because MD
 * is private and const, it is inlined where used and cannot be seen outside this file. Worked
 * example: gs_flag resolves to
 * "composeResources/forces.forcescore.generated.resources/drawable/gs_flag.xml". Changing this one
 * value moves every lookup at once.
 */
private const val MD: String = "composeResources/forces.forcescore.generated.resources/"

@delegate:ResourceContentHash(1359252149)
internal val Res.drawable.grand_alliance_chaos: DrawableResource by lazy {
      // Three names must agree in each entry: the property name, the id, and the file stem in the
      // path. The id is always "drawable:" followed by the property name, as in
      // "drawable:grand_alliance_chaos". The collector key further down uses the same name without
      // the "drawable:" prefix. The set holds exactly one ResourceItem, so this resource has a
      // single variant and no alternatives to choose between.
      DrawableResource("drawable:grand_alliance_chaos", setOf(
        ResourceItem(setOf(), "${MD}drawable/grand_alliance_chaos.xml", -1, -1),
      ))
    }

/**
 * Each entry has the same shape as the one above. Only four things differ: the annotation value,
 * the property name, the id and the file name. To add an image, copy a whole block and change all
 * three name occurrences together. Then add a matching put in the collector at the end of the
 * file; otherwise the new name works through Res.drawable but is missing from any map the
 * collector fills.
 */
@delegate:ResourceContentHash(764841281)
internal val Res.drawable.grand_alliance_death: DrawableResource by lazy {
      DrawableResource("drawable:grand_alliance_death", setOf(
        ResourceItem(setOf(), "${MD}drawable/grand_alliance_death.xml", -1, -1),
      ))
    }

/**
 * The four grand_alliance_ entries are independent properties with nothing linking them as a
 * group. Code that needs all four must list each name explicitly, or filter the collected map's
 * keys by the "grand_alliance_" prefix.
 */
@delegate:ResourceContentHash(-1937370555)
internal val Res.drawable.grand_alliance_destruction: DrawableResource by lazy {
      DrawableResource("drawable:grand_alliance_destruction", setOf(
        ResourceItem(setOf(), "${MD}drawable/grand_alliance_destruction.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-714383861)
internal val Res.drawable.grand_alliance_order: DrawableResource by lazy {
      DrawableResource("drawable:grand_alliance_order", setOf(
        ResourceItem(setOf(), "${MD}drawable/grand_alliance_order.xml", -1, -1),
      ))
    }

/**
 * group_imperialis_forces and group_mechanicum follow the same single-item, unqualified pattern.
 * Their ".xml" extension marks vector sources, which are not tied to one pixel size.
 */
@delegate:ResourceContentHash(-1508538249)
internal val Res.drawable.group_imperialis_forces: DrawableResource by lazy {
      DrawableResource("drawable:group_imperialis_forces", setOf(
        ResourceItem(setOf(), "${MD}drawable/group_imperialis_forces.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(373805213)
internal val Res.drawable.group_mechanicum: DrawableResource by lazy {
      DrawableResource("drawable:group_mechanicum", setOf(
        ResourceItem(setOf(), "${MD}drawable/group_mechanicum.xml", -1, -1),
      ))
    }

/**
 * Nine entries start with gs_, from gs_crown to gs_sparkles. Several have icons8_ counterparts
 * with matching suffixes further down: crown, fighter_jet, shield and space_shuttle. These remain
 * separate properties with separate paths, ids and keys.
 */
@delegate:ResourceContentHash(-1187673579)
internal val Res.drawable.gs_crown: DrawableResource by lazy {
      DrawableResource("drawable:gs_crown", setOf(
        ResourceItem(setOf(), "${MD}drawable/gs_crown.xml", -1, -1),
      ))
    }

/**
 * gs_fighter_jet has the same annotation value, -1261364015, as icons8_fighter_jet further down.
 * Even so, the two are distinct properties, with distinct ids, file paths and collector keys.
 * Reading one never builds or returns the other.
 */
@delegate:ResourceContentHash(-1261364015)
internal val Res.drawable.gs_fighter_jet: DrawableResource by lazy {
      DrawableResource("drawable:gs_fighter_jet", setOf(
        ResourceItem(setOf(), "${MD}drawable/gs_fighter_jet.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-372565893)
internal val Res.drawable.gs_flag: DrawableResource by lazy {
      DrawableResource("drawable:gs_flag", setOf(
        ResourceItem(setOf(), "${MD}drawable/gs_flag.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(760078822)
internal val Res.drawable.gs_football: DrawableResource by lazy {
      DrawableResource("drawable:gs_football", setOf(
        ResourceItem(setOf(), "${MD}drawable/gs_football.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-971466914)
internal val Res.drawable.gs_nature: DrawableResource by lazy {
      DrawableResource("drawable:gs_nature", setOf(
        ResourceItem(setOf(), "${MD}drawable/gs_nature.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1293325100)
internal val Res.drawable.gs_point_scan: DrawableResource by lazy {
      DrawableResource("drawable:gs_point_scan", setOf(
        ResourceItem(setOf(), "${MD}drawable/gs_point_scan.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1447926057)
internal val Res.drawable.gs_shield: DrawableResource by lazy {
      DrawableResource("drawable:gs_shield", setOf(
        ResourceItem(setOf(), "${MD}drawable/gs_shield.xml", -1, -1),
      ))
    }

/**
 * gs_space_shuttle has the same annotation value, 1783340687, as icons8_space_shuttle further
 * down. As with the fighter_jet pair, each still builds its own DrawableResource from its own file
 * path.
 */
@delegate:ResourceContentHash(1783340687)
internal val Res.drawable.gs_space_shuttle: DrawableResource by lazy {
      DrawableResource("drawable:gs_space_shuttle", setOf(
        ResourceItem(setOf(), "${MD}drawable/gs_space_shuttle.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-751449212)
internal val Res.drawable.gs_sparkles: DrawableResource by lazy {
      DrawableResource("drawable:gs_sparkles", setOf(
        ResourceItem(setOf(), "${MD}drawable/gs_sparkles.xml", -1, -1),
      ))
    }

/**
 * The double underscores and the trailing underscore are part of the name. They appear unchanged
 * in the property, the id "drawable:heretic_astartes__chaos__chaos_space_marines_", the file name
 * and the collector key. Renaming any one of these four without the others breaks the link between
 * the map key or id and the real file. An exact string lookup with single underscores returns
 * nothing.
 */
@delegate:ResourceContentHash(244889191)
internal val Res.drawable.heretic_astartes__chaos__chaos_space_marines_: DrawableResource by lazy {
      DrawableResource("drawable:heretic_astartes__chaos__chaos_space_marines_", setOf(
        ResourceItem(setOf(), "${MD}drawable/heretic_astartes__chaos__chaos_space_marines_.xml", -1, -1),
      ))
    }

/**
 * The file name keeps the full ic_baseline_auto_fix_high_24 form, trailing number included. The id
 * and the collector key use that exact form, so a lookup must include the "_24".
 */
@delegate:ResourceContentHash(-1524648140)
internal val Res.drawable.ic_baseline_auto_fix_high_24: DrawableResource by lazy {
      DrawableResource("drawable:ic_baseline_auto_fix_high_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_baseline_auto_fix_high_24.xml", -1, -1),
      ))
    }

/**
 * From here on, most entries use the icons8_ prefix, and the prefix is part of every name. A
 * lookup by the bare word alone, such as "ammo", finds no key in the collected map. The key must
 * be written as "icons8_ammo".
 */
@delegate:ResourceContentHash(1586958797)
internal val Res.drawable.icons8_ammo: DrawableResource by lazy {
      DrawableResource("drawable:icons8_ammo", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_ammo.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1207489910)
internal val Res.drawable.icons8_bull: DrawableResource by lazy {
      DrawableResource("drawable:icons8_bull", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_bull.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(2066747609)
internal val Res.drawable.icons8_castle: DrawableResource by lazy {
      DrawableResource("drawable:icons8_castle", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_castle.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1596574854)
internal val Res.drawable.icons8_catapult: DrawableResource by lazy {
      DrawableResource("drawable:icons8_catapult", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_catapult.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-384203035)
internal val Res.drawable.icons8_chevron: DrawableResource by lazy {
      DrawableResource("drawable:icons8_chevron", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_chevron.xml", -1, -1),
      ))
    }

/**
 * icons8_circled_6 through icons8_circled_9 are four separate properties, not an indexed list. To
 * pick one by number, a caller can build the key "icons8_circled_" + n and read it from the
 * collected map. n = 7 gives "icons8_circled_7". Any n outside 6..9, such as 5, matches no key, so
 * Map.get returns null.
 */
@delegate:ResourceContentHash(-2054395899)
internal val Res.drawable.icons8_circled_6: DrawableResource by lazy {
      DrawableResource("drawable:icons8_circled_6", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_circled_6.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1844954908)
internal val Res.drawable.icons8_circled_7: DrawableResource by lazy {
      DrawableResource("drawable:icons8_circled_7", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_circled_7.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1649369807)
internal val Res.drawable.icons8_circled_8: DrawableResource by lazy {
      DrawableResource("drawable:icons8_circled_8", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_circled_8.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(953034299)
internal val Res.drawable.icons8_circled_9: DrawableResource by lazy {
      DrawableResource("drawable:icons8_circled_9", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_circled_9.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(536854529)
internal val Res.drawable.icons8_coach: DrawableResource by lazy {
      DrawableResource("drawable:icons8_coach", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_coach.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-833605430)
internal val Res.drawable.icons8_coffee: DrawableResource by lazy {
      DrawableResource("drawable:icons8_coffee", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_coffee.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1093296668)
internal val Res.drawable.icons8_crescent_moon: DrawableResource by lazy {
      DrawableResource("drawable:icons8_crescent_moon", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_crescent_moon.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1582076585)
internal val Res.drawable.icons8_crowd: DrawableResource by lazy {
      DrawableResource("drawable:icons8_crowd", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_crowd.xml", -1, -1),
      ))
    }

/**
 * icons8_crown and gs_crown point to different files, drawable/icons8_crown.xml and
 * drawable/gs_crown.xml. Which one appears depends only on which property or key the caller reads.
 */
@delegate:ResourceContentHash(-871315582)
internal val Res.drawable.icons8_crown: DrawableResource by lazy {
      DrawableResource("drawable:icons8_crown", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_crown.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-2044846501)
internal val Res.drawable.icons8_defense: DrawableResource by lazy {
      DrawableResource("drawable:icons8_defense", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_defense.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1308989270)
internal val Res.drawable.icons8_demon: DrawableResource by lazy {
      DrawableResource("drawable:icons8_demon", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_demon.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1993469801)
internal val Res.drawable.icons8_diamond: DrawableResource by lazy {
      DrawableResource("drawable:icons8_diamond", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_diamond.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1697886407)
internal val Res.drawable.icons8_discord: DrawableResource by lazy {
      DrawableResource("drawable:icons8_discord", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_discord.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1789660935)
internal val Res.drawable.icons8_dwarf: DrawableResource by lazy {
      DrawableResource("drawable:icons8_dwarf", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_dwarf.xml", -1, -1),
      ))
    }

/**
 * icons8_dwarf and icons8_dwarf_filled are separate keys and separate files. An exact lookup of
 * "icons8_dwarf" returns only the first, never the filled variant. Only a prefix search over the
 * keys would match both.
 */
@delegate:ResourceContentHash(-676014008)
internal val Res.drawable.icons8_dwarf_filled: DrawableResource by lazy {
      DrawableResource("drawable:icons8_dwarf_filled", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_dwarf_filled.xml", -1, -1),
      ))
    }

/**
 * icons8_empty_tank is an ".xml" vector source. icons8_tank further down is a ".png" raster file.
 * The two tank images therefore differ in format even though their names are alike.
 */
@delegate:ResourceContentHash(1824283045)
internal val Res.drawable.icons8_empty_tank: DrawableResource by lazy {
      DrawableResource("drawable:icons8_empty_tank", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_empty_tank.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(449222803)
internal val Res.drawable.icons8_explosion: DrawableResource by lazy {
      DrawableResource("drawable:icons8_explosion", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_explosion.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(515260117)
internal val Res.drawable.icons8_female: DrawableResource by lazy {
      DrawableResource("drawable:icons8_female", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_female.xml", -1, -1),
      ))
    }

/**
 * icons8_fighter_jet has the same annotation value as gs_fighter_jet above. It still reads its own
 * path, drawable/icons8_fighter_jet.xml, and is stored under its own key.
 */
@delegate:ResourceContentHash(-1261364015)
internal val Res.drawable.icons8_fighter_jet: DrawableResource by lazy {
      DrawableResource("drawable:icons8_fighter_jet", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_fighter_jet.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-19678345)
internal val Res.drawable.icons8_fist: DrawableResource by lazy {
      DrawableResource("drawable:icons8_fist", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_fist.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1887094134)
internal val Res.drawable.icons8_flea: DrawableResource by lazy {
      DrawableResource("drawable:icons8_flea", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_flea.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(101985257)
internal val Res.drawable.icons8_footsteps: DrawableResource by lazy {
      DrawableResource("drawable:icons8_footsteps", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_footsteps.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1040477448)
internal val Res.drawable.icons8_forest: DrawableResource by lazy {
      DrawableResource("drawable:icons8_forest", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_forest.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1812698551)
internal val Res.drawable.icons8_gas_industry: DrawableResource by lazy {
      DrawableResource("drawable:icons8_gas_industry", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_gas_industry.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(226647209)
internal val Res.drawable.icons8_gauntlet_gloves: DrawableResource by lazy {
      DrawableResource("drawable:icons8_gauntlet_gloves", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_gauntlet_gloves.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1984126039)
internal val Res.drawable.icons8_grenade: DrawableResource by lazy {
      DrawableResource("drawable:icons8_grenade", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_grenade.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1836778893)
internal val Res.drawable.icons8_gun: DrawableResource by lazy {
      DrawableResource("drawable:icons8_gun", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_gun.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1182138168)
internal val Res.drawable.icons8_height: DrawableResource by lazy {
      DrawableResource("drawable:icons8_height", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_height.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(2117805913)
internal val Res.drawable.icons8_horse: DrawableResource by lazy {
      DrawableResource("drawable:icons8_horse", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_horse.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-2059074109)
internal val Res.drawable.icons8_horseback_riding: DrawableResource by lazy {
      DrawableResource("drawable:icons8_horseback_riding", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_horseback_riding.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1171853726)
internal val Res.drawable.icons8_katana: DrawableResource by lazy {
      DrawableResource("drawable:icons8_katana", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_katana.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-246356916)
internal val Res.drawable.icons8_laser_beam: DrawableResource by lazy {
      DrawableResource("drawable:icons8_laser_beam", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_laser_beam.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1471071895)
internal val Res.drawable.icons8_laurel_wreath: DrawableResource by lazy {
      DrawableResource("drawable:icons8_laurel_wreath", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_laurel_wreath.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(624541673)
internal val Res.drawable.icons8_length: DrawableResource by lazy {
      DrawableResource("drawable:icons8_length", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_length.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(986630904)
internal val Res.drawable.icons8_lightning_bolt: DrawableResource by lazy {
      DrawableResource("drawable:icons8_lightning_bolt", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_lightning_bolt.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(335548869)
internal val Res.drawable.icons8_mage_staff: DrawableResource by lazy {
      DrawableResource("drawable:icons8_mage_staff", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_mage_staff.xml", -1, -1),
      ))
    }

/**
 * icons8_male, icons8_female and icons8_male_and_female are three independent entries.
 * "icons8_male" is a prefix of "icons8_male_and_female", so a prefix search over keys would match
 * both, while an exact lookup matches only one.
 */
@delegate:ResourceContentHash(-695741905)
internal val Res.drawable.icons8_male: DrawableResource by lazy {
      DrawableResource("drawable:icons8_male", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_male.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-992730145)
internal val Res.drawable.icons8_male_and_female: DrawableResource by lazy {
      DrawableResource("drawable:icons8_male_and_female", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_male_and_female.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1977673263)
internal val Res.drawable.icons8_meditation: DrawableResource by lazy {
      DrawableResource("drawable:icons8_meditation", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_meditation.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1770883107)
internal val Res.drawable.icons8_monster_face: DrawableResource by lazy {
      DrawableResource("drawable:icons8_monster_face", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_monster_face.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-784188865)
internal val Res.drawable.icons8_motorcycle: DrawableResource by lazy {
      DrawableResource("drawable:icons8_motorcycle", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_motorcycle.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(385038594)
internal val Res.drawable.icons8_note: DrawableResource by lazy {
      DrawableResource("drawable:icons8_note", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_note.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1885239366)
internal val Res.drawable.icons8_orc: DrawableResource by lazy {
      DrawableResource("drawable:icons8_orc", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_orc.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1379161304)
internal val Res.drawable.icons8_parkour: DrawableResource by lazy {
      DrawableResource("drawable:icons8_parkour", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_parkour.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(372416684)
internal val Res.drawable.icons8_passenger: DrawableResource by lazy {
      DrawableResource("drawable:icons8_passenger", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_passenger.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1746138876)
internal val Res.drawable.icons8_pipelines: DrawableResource by lazy {
      DrawableResource("drawable:icons8_pipelines", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_pipelines.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(2082252910)
internal val Res.drawable.icons8_play: DrawableResource by lazy {
      DrawableResource("drawable:icons8_play", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_play.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-192354921)
internal val Res.drawable.icons8_plus: DrawableResource by lazy {
      DrawableResource("drawable:icons8_plus", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_plus.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(538200854)
internal val Res.drawable.icons8_robot: DrawableResource by lazy {
      DrawableResource("drawable:icons8_robot", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_robot.xml", -1, -1),
      ))
    }

/**
 * icons8_robot_2 is a separate file from icons8_robot, not a second variant of the same resource.
 * Its ResourceItem set has one unqualified item, like every other entry, so the library never
 * picks between the two on its own.
 */
@delegate:ResourceContentHash(874420719)
internal val Res.drawable.icons8_robot_2: DrawableResource by lazy {
      DrawableResource("drawable:icons8_robot_2", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_robot_2.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1070752526)
internal val Res.drawable.icons8_ruins: DrawableResource by lazy {
      DrawableResource("drawable:icons8_ruins", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_ruins.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-761944504)
internal val Res.drawable.icons8_ruler: DrawableResource by lazy {
      DrawableResource("drawable:icons8_ruler", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_ruler.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(922533034)
internal val Res.drawable.icons8_shield: DrawableResource by lazy {
      DrawableResource("drawable:icons8_shield", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_shield.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-189316477)
internal val Res.drawable.icons8_skull: DrawableResource by lazy {
      DrawableResource("drawable:icons8_skull", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_skull.xml", -1, -1),
      ))
    }

/**
 * This path ends in ".png", so icons8_smoke_90 is a raster image. Its only item has an empty
 * qualifier set, so the same PNG file is used at every screen density. No density-specific
 * alternative is declared.
 */
@delegate:ResourceContentHash(1266691171)
internal val Res.drawable.icons8_smoke_90: DrawableResource by lazy {
      DrawableResource("drawable:icons8_smoke_90", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_smoke_90.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-837276447)
internal val Res.drawable.icons8_soldier: DrawableResource by lazy {
      DrawableResource("drawable:icons8_soldier", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_soldier.xml", -1, -1),
      ))
    }

/**
 * icons8_space_shuttle has the same annotation value as gs_space_shuttle. It keeps its own file
 * path, drawable/icons8_space_shuttle.xml, and its own collector key.
 */
@delegate:ResourceContentHash(1783340687)
internal val Res.drawable.icons8_space_shuttle: DrawableResource by lazy {
      DrawableResource("drawable:icons8_space_shuttle", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_space_shuttle.xml", -1, -1),
      ))
    }

/**
 * icons8_spartan_helmet is also a ".png" raster file. Like icons8_smoke_90 and icons8_tank, it has
 * a single unqualified item, so the same bitmap is used at every density.
 */
@delegate:ResourceContentHash(194147445)
internal val Res.drawable.icons8_spartan_helmet: DrawableResource by lazy {
      DrawableResource("drawable:icons8_spartan_helmet", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_spartan_helmet.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(980489840)
internal val Res.drawable.icons8_speedometer: DrawableResource by lazy {
      DrawableResource("drawable:icons8_speedometer", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_speedometer.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-552713925)
internal val Res.drawable.icons8_steering_wheel: DrawableResource by lazy {
      DrawableResource("drawable:icons8_steering_wheel", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_steering_wheel.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(413542948)
internal val Res.drawable.icons8_stethoscope: DrawableResource by lazy {
      DrawableResource("drawable:icons8_stethoscope", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_stethoscope.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1686835162)
internal val Res.drawable.icons8_strategy: DrawableResource by lazy {
      DrawableResource("drawable:icons8_strategy", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_strategy.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(426327741)
internal val Res.drawable.icons8_strength: DrawableResource by lazy {
      DrawableResource("drawable:icons8_strength", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_strength.xml", -1, -1),
      ))
    }

/**
 * icons8_tank loads drawable/icons8_tank.png, a raster file. Its key is "icons8_tank", distinct
 * from "icons8_empty_tank", which loads an ".xml" vector. Code that swaps between the two by key
 * therefore also switches image format.
 */
@delegate:ResourceContentHash(1071775614)
internal val Res.drawable.icons8_tank: DrawableResource by lazy {
      DrawableResource("drawable:icons8_tank", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_tank.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(501263777)
internal val Res.drawable.icons8_target: DrawableResource by lazy {
      DrawableResource("drawable:icons8_target", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_target.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-841113255)
internal val Res.drawable.icons8_tentacles: DrawableResource by lazy {
      DrawableResource("drawable:icons8_tentacles", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_tentacles.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1454941906)
internal val Res.drawable.icons8_time: DrawableResource by lazy {
      DrawableResource("drawable:icons8_time", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_time.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1860534341)
internal val Res.drawable.icons8_tornado: DrawableResource by lazy {
      DrawableResource("drawable:icons8_tornado", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_tornado.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1036562256)
internal val Res.drawable.icons8_tower: DrawableResource by lazy {
      DrawableResource("drawable:icons8_tower", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_tower.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-758787644)
internal val Res.drawable.icons8_u_turn: DrawableResource by lazy {
      DrawableResource("drawable:icons8_u_turn", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_u_turn.xml", -1, -1),
      ))
    }

/**
 * icons8_unavailable is a normal entry with a real file path; nothing here treats it as a
 * fallback. A missing key in the collected map returns null from Map.get, not this drawable.
 */
@delegate:ResourceContentHash(-781205464)
internal val Res.drawable.icons8_unavailable: DrawableResource by lazy {
      DrawableResource("drawable:icons8_unavailable", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_unavailable.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-2142251265)
internal val Res.drawable.icons8_view_more: DrawableResource by lazy {
      DrawableResource("drawable:icons8_view_more", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_view_more.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(521102445)
internal val Res.drawable.icons8_water_element: DrawableResource by lazy {
      DrawableResource("drawable:icons8_water_element", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_water_element.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1662543105)
internal val Res.drawable.icons8_waypoint_map: DrawableResource by lazy {
      DrawableResource("drawable:icons8_waypoint_map", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_waypoint_map.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-462705794)
internal val Res.drawable.icons8_wings: DrawableResource by lazy {
      DrawableResource("drawable:icons8_wings", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_wings.xml", -1, -1),
      ))
    }

@delegate:ResourceContentHash(322896973)
internal val Res.drawable.icons8_xbox_cross: DrawableResource by lazy {
      DrawableResource("drawable:icons8_xbox_cross", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_xbox_cross.xml", -1, -1),
      ))
    }

/**
 * icons8_zombie is the last icons8_ entry. Entries are declared in alphabetical order by name, and
 * the collector below repeats that order.
 */
@delegate:ResourceContentHash(-1008584008)
internal val Res.drawable.icons8_zombie: DrawableResource by lazy {
      DrawableResource("drawable:icons8_zombie", setOf(
        ResourceItem(setOf(), "${MD}drawable/icons8_zombie.xml", -1, -1),
      ))
    }

/**
 * imperium_of_man is the last property in this file. Like every entry above, it is built lazily
 * and has a matching put at the end of the collector.
 */
@delegate:ResourceContentHash(631531962)
internal val Res.drawable.imperium_of_man: DrawableResource by lazy {
      DrawableResource("drawable:imperium_of_man", setOf(
        ResourceItem(setOf(), "${MD}drawable/imperium_of_man.xml", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable1Resources(map: MutableMap<String, DrawableResource>) {
  // Keys drop the "drawable:" prefix of the id: this line stores Res.drawable.grand_alliance_chaos
  // under "grand_alliance_chaos", not "drawable:grand_alliance_chaos". MutableMap.put overwrites
  // an existing value with the same key. So if the caller's map already holds one of these names
  // from elsewhere, this call replaces that value. Puts run in declaration order, which is also
  // iteration order when the map is a LinkedHashMap, such as one from mutableMapOf.
  map.put("grand_alliance_chaos", Res.drawable.grand_alliance_chaos)
  map.put("grand_alliance_death", Res.drawable.grand_alliance_death)
  map.put("grand_alliance_destruction", Res.drawable.grand_alliance_destruction)
  map.put("grand_alliance_order", Res.drawable.grand_alliance_order)
  map.put("group_imperialis_forces", Res.drawable.group_imperialis_forces)
  map.put("group_mechanicum", Res.drawable.group_mechanicum)
  map.put("gs_crown", Res.drawable.gs_crown)
  map.put("gs_fighter_jet", Res.drawable.gs_fighter_jet)
  map.put("gs_flag", Res.drawable.gs_flag)
  map.put("gs_football", Res.drawable.gs_football)
  map.put("gs_nature", Res.drawable.gs_nature)
  map.put("gs_point_scan", Res.drawable.gs_point_scan)
  map.put("gs_shield", Res.drawable.gs_shield)
  map.put("gs_space_shuttle", Res.drawable.gs_space_shuttle)
  map.put("gs_sparkles", Res.drawable.gs_sparkles)
  // This put is split across two lines only because the name is long. The key string and the
  // property name must still match character for character, double and trailing underscores
  // included.
  map.put("heretic_astartes__chaos__chaos_space_marines_",
      Res.drawable.heretic_astartes__chaos__chaos_space_marines_)
  map.put("ic_baseline_auto_fix_high_24", Res.drawable.ic_baseline_auto_fix_high_24)
  map.put("icons8_ammo", Res.drawable.icons8_ammo)
  map.put("icons8_bull", Res.drawable.icons8_bull)
  map.put("icons8_castle", Res.drawable.icons8_castle)
  map.put("icons8_catapult", Res.drawable.icons8_catapult)
  map.put("icons8_chevron", Res.drawable.icons8_chevron)
  map.put("icons8_circled_6", Res.drawable.icons8_circled_6)
  map.put("icons8_circled_7", Res.drawable.icons8_circled_7)
  map.put("icons8_circled_8", Res.drawable.icons8_circled_8)
  map.put("icons8_circled_9", Res.drawable.icons8_circled_9)
  map.put("icons8_coach", Res.drawable.icons8_coach)
  map.put("icons8_coffee", Res.drawable.icons8_coffee)
  map.put("icons8_crescent_moon", Res.drawable.icons8_crescent_moon)
  map.put("icons8_crowd", Res.drawable.icons8_crowd)
  map.put("icons8_crown", Res.drawable.icons8_crown)
  map.put("icons8_defense", Res.drawable.icons8_defense)
  map.put("icons8_demon", Res.drawable.icons8_demon)
  map.put("icons8_diamond", Res.drawable.icons8_diamond)
  map.put("icons8_discord", Res.drawable.icons8_discord)
  map.put("icons8_dwarf", Res.drawable.icons8_dwarf)
  map.put("icons8_dwarf_filled", Res.drawable.icons8_dwarf_filled)
  map.put("icons8_empty_tank", Res.drawable.icons8_empty_tank)
  map.put("icons8_explosion", Res.drawable.icons8_explosion)
  map.put("icons8_female", Res.drawable.icons8_female)
  map.put("icons8_fighter_jet", Res.drawable.icons8_fighter_jet)
  map.put("icons8_fist", Res.drawable.icons8_fist)
  map.put("icons8_flea", Res.drawable.icons8_flea)
  map.put("icons8_footsteps", Res.drawable.icons8_footsteps)
  map.put("icons8_forest", Res.drawable.icons8_forest)
  map.put("icons8_gas_industry", Res.drawable.icons8_gas_industry)
  map.put("icons8_gauntlet_gloves", Res.drawable.icons8_gauntlet_gloves)
  map.put("icons8_grenade", Res.drawable.icons8_grenade)
  map.put("icons8_gun", Res.drawable.icons8_gun)
  map.put("icons8_height", Res.drawable.icons8_height)
  map.put("icons8_horse", Res.drawable.icons8_horse)
  map.put("icons8_horseback_riding", Res.drawable.icons8_horseback_riding)
  map.put("icons8_katana", Res.drawable.icons8_katana)
  map.put("icons8_laser_beam", Res.drawable.icons8_laser_beam)
  map.put("icons8_laurel_wreath", Res.drawable.icons8_laurel_wreath)
  map.put("icons8_length", Res.drawable.icons8_length)
  map.put("icons8_lightning_bolt", Res.drawable.icons8_lightning_bolt)
  map.put("icons8_mage_staff", Res.drawable.icons8_mage_staff)
  map.put("icons8_male", Res.drawable.icons8_male)
  map.put("icons8_male_and_female", Res.drawable.icons8_male_and_female)
  map.put("icons8_meditation", Res.drawable.icons8_meditation)
  map.put("icons8_monster_face", Res.drawable.icons8_monster_face)
  map.put("icons8_motorcycle", Res.drawable.icons8_motorcycle)
  map.put("icons8_note", Res.drawable.icons8_note)
  map.put("icons8_orc", Res.drawable.icons8_orc)
  map.put("icons8_parkour", Res.drawable.icons8_parkour)
  map.put("icons8_passenger", Res.drawable.icons8_passenger)
  map.put("icons8_pipelines", Res.drawable.icons8_pipelines)
  map.put("icons8_play", Res.drawable.icons8_play)
  map.put("icons8_plus", Res.drawable.icons8_plus)
  map.put("icons8_robot", Res.drawable.icons8_robot)
  map.put("icons8_robot_2", Res.drawable.icons8_robot_2)
  map.put("icons8_ruins", Res.drawable.icons8_ruins)
  map.put("icons8_ruler", Res.drawable.icons8_ruler)
  map.put("icons8_shield", Res.drawable.icons8_shield)
  map.put("icons8_skull", Res.drawable.icons8_skull)
  // The raster entries are registered the same way as the vector ones. The map does not record
  // file format, so a caller that needs to know whether a drawable is PNG or XML cannot tell from
  // the key alone.
  map.put("icons8_smoke_90", Res.drawable.icons8_smoke_90)
  map.put("icons8_soldier", Res.drawable.icons8_soldier)
  map.put("icons8_space_shuttle", Res.drawable.icons8_space_shuttle)
  map.put("icons8_spartan_helmet", Res.drawable.icons8_spartan_helmet)
  map.put("icons8_speedometer", Res.drawable.icons8_speedometer)
  map.put("icons8_steering_wheel", Res.drawable.icons8_steering_wheel)
  map.put("icons8_stethoscope", Res.drawable.icons8_stethoscope)
  map.put("icons8_strategy", Res.drawable.icons8_strategy)
  map.put("icons8_strength", Res.drawable.icons8_strength)
  map.put("icons8_tank", Res.drawable.icons8_tank)
  map.put("icons8_target", Res.drawable.icons8_target)
  map.put("icons8_tentacles", Res.drawable.icons8_tentacles)
  map.put("icons8_time", Res.drawable.icons8_time)
  map.put("icons8_tornado", Res.drawable.icons8_tornado)
  map.put("icons8_tower", Res.drawable.icons8_tower)
  map.put("icons8_u_turn", Res.drawable.icons8_u_turn)
  map.put("icons8_unavailable", Res.drawable.icons8_unavailable)
  map.put("icons8_view_more", Res.drawable.icons8_view_more)
  map.put("icons8_water_element", Res.drawable.icons8_water_element)
  map.put("icons8_waypoint_map", Res.drawable.icons8_waypoint_map)
  map.put("icons8_wings", Res.drawable.icons8_wings)
  map.put("icons8_xbox_cross", Res.drawable.icons8_xbox_cross)
  map.put("icons8_zombie", Res.drawable.icons8_zombie)
  // This is the final put. Every property declared above has exactly one matching put, so the map
  // gains one key for each property. A property added without a matching put would still work
  // through Res.drawable.<name>, but would be missing from any name-based lookup that uses this
  // map.
  map.put("imperium_of_man", Res.drawable.imperium_of_man)
}
