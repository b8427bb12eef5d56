/*
 * Declares one lazily built DrawableResource for each XML drawable under the shared resource
 * directory, plus a collector that registers them all by name. Each entry is an extension property
 * on Res.drawable whose lazy initializer pairs an id of the form "drawable:<name>" with a single
 * ResourceItem whose path is MD followed by "drawable/<name>.xml". Nothing is built until a
 * property is first read, and every later read returns that same instance. The collector at the
 * end reads every property in turn, so calling it builds all 95 resources and stores them in the
 * caller's map, keyed by the bare name without the "drawable:" prefix.
 */
package forces.forcescore.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared prefix for every resource path in this file. It ends with a slash, so
 * "${MD}drawable/orks.xml" joins cleanly and becomes
 * "composeResources/forces.forcescore.generated.resources/drawable/orks.xml". Because it is
 * private, only this file can see it. Changing it moves all 95 paths at once.
 */
private const val MD: String = "composeResources/forces.forcescore.generated.resources/"

@delegate:ResourceContentHash(hash = 2060052107)
internal val Res.drawable.misc_circle: DrawableResource by lazy {
      // The first constructor argument is the resource id: the "drawable:" type prefix followed by
      // the property name. The collector keys the same object by the name alone, so the resource
      // with id "drawable:misc_circle" is stored under "misc_circle".
      DrawableResource(
          "drawable:misc_circle",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/misc_circle.xml", -1, -1),
        )
      )
    }

/**
 * Every entry has this shape. The empty set passed as the ResourceItem's first argument lists no
 * qualifiers, so this item is the only candidate whatever the locale, theme or density. The outer
 * set holds exactly one item, so there is never a choice to make between variants.
 */
@delegate:ResourceContentHash(hash = -325340016)
internal val Res.drawable.monsters_chaotic_beasts: DrawableResource by lazy {
      // In the resources library, an offset of -1 together with a size of -1 means the whole file
      // at the path is read, not a byte range inside a larger file. Every item in this file uses
      // this pair.
      DrawableResource(
          "drawable:monsters_chaotic_beasts",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/monsters_chaotic_beasts.xml", -1, -1),
        )
      )
    }

/**
 * Worked example for this entry. The id is "drawable:orks", the path is
 * "composeResources/forces.forcescore.generated.resources/drawable/orks.xml", and the collector
 * key is "orks". Unlike most names here it has neither a "stat_" nor a "symbol_" start, but it is
 * built exactly the same way.
 */
@delegate:ResourceContentHash(hash = 144765721)
internal val Res.drawable.orks: DrawableResource by lazy {
      // The name appears in four places that must agree: the property name, the id string, the
      // file name inside the path, and the literal key in the collector. Renaming the property
      // alone would leave the id, path and key pointing at the old name. The compiler catches only
      // the collector's property read, not its string key.
      DrawableResource(
          "drawable:orks",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/orks.xml", -1, -1),
        )
      )
    }

/**
 * The initializer builds objects from string constants only. It does not open the file, so a path
 * that names no real file is not noticed when this property is first read.
 */
@delegate:ResourceContentHash(hash = 1750795471)
internal val Res.drawable.stat_feel_no_pain: DrawableResource by lazy {
      DrawableResource(
          "drawable:stat_feel_no_pain",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/stat_feel_no_pain.xml", -1, -1),
        )
      )
    }

/**
 * Each property has its own lazy delegate. Reading this one never initializes its neighbours, so
 * code that touches only a few icons builds only those few objects, unless the collector has run.
 */
@delegate:ResourceContentHash(hash = -462705794)
internal val Res.drawable.stat_fly: DrawableResource by lazy {
      DrawableResource(
          "drawable:stat_fly",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/stat_fly.xml", -1, -1),
        )
      )
    }

/**
 * This hash, -880158840, appears again on symbol_link_24. The two entries still differ in id, path
 * and map key, so they remain separate resources.
 */
@delegate:ResourceContentHash(hash = -880158840)
internal val Res.drawable.stat_invuln: DrawableResource by lazy {
      DrawableResource(
          "drawable:stat_invuln",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/stat_invuln.xml", -1, -1),
        )
      )
    }

/**
 * The same hash, 1209890341, is also on symbol_campaign_24. Equal hash values do not merge
 * entries: identity comes from the id string and the collector key, and both differ.
 */
@delegate:ResourceContentHash(hash = 1209890341)
internal val Res.drawable.stat_leadership: DrawableResource by lazy {
      DrawableResource(
          "drawable:stat_leadership",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/stat_leadership.xml", -1, -1),
        )
      )
    }

/**
 * Shares its hash value with symbol_square_foot_24. As with the other repeats, the name-based id
 * and key keep the two entries apart.
 */
@delegate:ResourceContentHash(hash = -1838504507)
internal val Res.drawable.stat_movement: DrawableResource by lazy {
      DrawableResource(
          "drawable:stat_movement",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/stat_movement.xml", -1, -1),
        )
      )
    }

/**
 * Shares its hash value with symbol_flag_24. Nothing in this file compares hashes, so the repeat
 * has no effect on lookup.
 */
@delegate:ResourceContentHash(hash = -372565893)
internal val Res.drawable.stat_objective_control: DrawableResource by lazy {
      DrawableResource(
          "drawable:stat_objective_control",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/stat_objective_control.xml", -1, -1),
        )
      )
    }

/**
 * Shares the value 744419182 with symbol_casino_24. Each still gets its own lazy delegate and its
 * own instance.
 */
@delegate:ResourceContentHash(hash = 744419182)
internal val Res.drawable.stat_save: DrawableResource by lazy {
      DrawableResource(
          "drawable:stat_save",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/stat_save.xml", -1, -1),
        )
      )
    }

/**
 * Shares its hash value with symbol_shield_24. Each property still has its own delegate field
 * carrying its own copy of the annotation.
 */
@delegate:ResourceContentHash(hash = 1447926057)
internal val Res.drawable.stat_toughness: DrawableResource by lazy {
      DrawableResource(
          "drawable:stat_toughness",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/stat_toughness.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1106084566)
internal val Res.drawable.stat_ward_save: DrawableResource by lazy {
      DrawableResource(
          "drawable:stat_ward_save",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/stat_ward_save.xml", -1, -1),
        )
      )
    }

/**
 * Shares the value -497127134 with symbol_favorite_24. Both are listed and registered separately
 * in the collector.
 */
@delegate:ResourceContentHash(hash = -497127134)
internal val Res.drawable.stat_wounds: DrawableResource by lazy {
      DrawableResource(
          "drawable:stat_wounds",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/stat_wounds.xml", -1, -1),
        )
      )
    }

/**
 * The name mixes letters and digits but starts with a letter, so it is a valid Kotlin identifier.
 * The id, path and key reuse it character for character, e.g. path
 * "${MD}drawable/symbol_123_24.xml".
 */
@delegate:ResourceContentHash(hash = 1432682658)
internal val Res.drawable.symbol_123_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_123_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_123_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1825416007)
internal val Res.drawable.symbol_add_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_add_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_add_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -505096281)
internal val Res.drawable.symbol_add_circle_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_add_circle_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_add_circle_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1894693586)
internal val Res.drawable.symbol_arrow_back_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_arrow_back_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_arrow_back_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1676816709)
internal val Res.drawable.symbol_arrow_drop_down_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_arrow_drop_down_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_arrow_drop_down_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1092393610)
internal val Res.drawable.symbol_arrow_drop_up_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_arrow_drop_up_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_arrow_drop_up_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -926579918)
internal val Res.drawable.symbol_bar_chart_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_bar_chart_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_bar_chart_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -2089584994)
internal val Res.drawable.symbol_block_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_block_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_block_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 712888462)
internal val Res.drawable.symbol_blur_on_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_blur_on_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_blur_on_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1252103826)
internal val Res.drawable.symbol_book_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_book_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_book_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1119582590)
internal val Res.drawable.symbol_calendar_today_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_calendar_today_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_calendar_today_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -126837833)
internal val Res.drawable.symbol_call_split_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_call_split_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_call_split_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -2045439299)
internal val Res.drawable.symbol_camera_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_camera_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_camera_24.xml", -1, -1),
        )
      )
    }

/**
 * Carries the same hash value as stat_leadership above. The id "drawable:symbol_campaign_24" and
 * key "symbol_campaign_24" differ from that entry, so both coexist in the collector's map.
 */
@delegate:ResourceContentHash(hash = 1209890341)
internal val Res.drawable.symbol_campaign_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_campaign_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_campaign_24.xml", -1, -1),
        )
      )
    }

/**
 * Carries the same hash value as stat_save above. The id, path and collector key all use this
 * entry's own name.
 */
@delegate:ResourceContentHash(hash = 744419182)
internal val Res.drawable.symbol_casino_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_casino_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_casino_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -180493171)
internal val Res.drawable.symbol_check_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_check_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_check_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -612605566)
internal val Res.drawable.symbol_chevron_right_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_chevron_right_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_chevron_right_24.xml", -1, -1),
        )
      )
    }

/**
 * The name contains an inner number before the final one. Both are kept verbatim, so the path ends
 * in "symbol_clock_loader_40_24.xml" and a lookup must use exactly "symbol_clock_loader_40_24".
 */
@delegate:ResourceContentHash(hash = -230381538)
internal val Res.drawable.symbol_clock_loader_40_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_clock_loader_40_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_clock_loader_40_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1109572013)
internal val Res.drawable.symbol_close_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_close_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_close_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1974844394)
internal val Res.drawable.symbol_cloud_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_cloud_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_cloud_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -249825184)
internal val Res.drawable.symbol_collapse_content_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_collapse_content_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_collapse_content_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -849995136)
internal val Res.drawable.symbol_counter_1_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_counter_1_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_counter_1_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -921851039)
internal val Res.drawable.symbol_counter_2_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_counter_2_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_counter_2_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1458211483)
internal val Res.drawable.symbol_counter_3_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_counter_3_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_counter_3_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 102786145)
internal val Res.drawable.symbol_counter_4_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_counter_4_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_counter_4_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -137149261)
internal val Res.drawable.symbol_counter_5_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_counter_5_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_counter_5_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1187673579)
internal val Res.drawable.symbol_crown_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_crown_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_crown_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 860912488)
internal val Res.drawable.symbol_dataset_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_dataset_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_dataset_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1943368828)
internal val Res.drawable.symbol_delete_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_delete_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_delete_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -364882099)
internal val Res.drawable.symbol_density_medium_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_density_medium_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_density_medium_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1124614807)
internal val Res.drawable.symbol_density_small_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_density_small_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_density_small_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1157168089)
internal val Res.drawable.symbol_domino_mask_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_domino_mask_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_domino_mask_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1407531223)
internal val Res.drawable.symbol_double_arrow_down_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_double_arrow_down_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_double_arrow_down_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 84958010)
internal val Res.drawable.symbol_download_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_download_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_download_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1469565085)
internal val Res.drawable.symbol_edit_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_edit_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_edit_24.xml", -1, -1),
        )
      )
    }

/**
 * This name has no "_24" ending, unlike its neighbour symbol_edit_24. A lookup by
 * "symbol_edit_note_24" would find nothing; only the exact string "symbol_edit_note" matches its
 * collector key.
 */
@delegate:ResourceContentHash(hash = -768652014)
internal val Res.drawable.symbol_edit_note: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_edit_note",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_edit_note.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1163317699)
internal val Res.drawable.symbol_enterprise_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_enterprise_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_enterprise_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 2042650053)
internal val Res.drawable.symbol_equal_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_equal_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_equal_24.xml", -1, -1),
        )
      )
    }

/**
 * Same hash value as stat_wounds. Lookups through the collector's map go by key string, so the
 * repeated integer cannot make one resource answer for the other.
 */
@delegate:ResourceContentHash(hash = -497127134)
internal val Res.drawable.symbol_favorite_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_favorite_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_favorite_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -952617503)
internal val Res.drawable.symbol_file_open_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_file_open_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_file_open_24.xml", -1, -1),
        )
      )
    }

/**
 * Same hash value as stat_objective_control. The two properties are still initialized
 * independently on first read.
 */
@delegate:ResourceContentHash(hash = -372565893)
internal val Res.drawable.symbol_flag_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_flag_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_flag_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -921336735)
internal val Res.drawable.symbol_flash_on_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_flash_on_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_flash_on_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1543058026)
internal val Res.drawable.symbol_folder_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_folder_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_folder_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 2057090406)
internal val Res.drawable.symbol_folder_fill_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_folder_fill_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_folder_fill_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 2064766874)
internal val Res.drawable.symbol_globe_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_globe_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_globe_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1755621888)
internal val Res.drawable.symbol_group_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_group_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_group_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1355786931)
internal val Res.drawable.symbol_info_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_info_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_info_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 89895751)
internal val Res.drawable.symbol_instant_mix_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_instant_mix_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_instant_mix_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 2133232651)
internal val Res.drawable.symbol_keyboard_capslock_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_keyboard_capslock_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_keyboard_capslock_24.xml", -1, -1),
        )
      )
    }

/**
 * Same hash value as stat_invuln. Both entries keep their own id and their own path under MD.
 */
@delegate:ResourceContentHash(hash = -880158840)
internal val Res.drawable.symbol_link_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_link_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_link_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1224877122)
internal val Res.drawable.symbol_list_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_list_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_list_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 477739189)
internal val Res.drawable.symbol_lock_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_lock_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_lock_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1128427894)
internal val Res.drawable.symbol_map_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_map_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_map_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 735340387)
internal val Res.drawable.symbol_monitor_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_monitor_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_monitor_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1396243732)
internal val Res.drawable.symbol_more_vert_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_more_vert_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_more_vert_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1836209823)
internal val Res.drawable.symbol_network_intelligence_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_network_intelligence_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_network_intelligence_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 2041363533)
internal val Res.drawable.symbol_paw_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_paw_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_paw_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1229367400)
internal val Res.drawable.symbol_pencil_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_pencil_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_pencil_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 309652483)
internal val Res.drawable.symbol_person_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_person_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_person_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1893917609)
internal val Res.drawable.symbol_pest_control_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_pest_control_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_pest_control_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1949422186)
internal val Res.drawable.symbol_pie_chart_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_pie_chart_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_pie_chart_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -2024793214)
internal val Res.drawable.symbol_play_arrow_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_play_arrow_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_play_arrow_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1449591223)
internal val Res.drawable.symbol_refresh_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_refresh_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_refresh_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1386703301)
internal val Res.drawable.symbol_remove_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_remove_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_remove_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1055050025)
internal val Res.drawable.symbol_search_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_search_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_search_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1181920117)
internal val Res.drawable.symbol_settings_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_settings_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_settings_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -231546758)
internal val Res.drawable.symbol_share_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_share_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_share_24.xml", -1, -1),
        )
      )
    }

/**
 * Same hash value as stat_toughness. The name-based id and key keep this entry distinct.
 */
@delegate:ResourceContentHash(hash = 1447926057)
internal val Res.drawable.symbol_shield_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_shield_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_shield_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 2048672313)
internal val Res.drawable.symbol_show_chart_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_show_chart_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_show_chart_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -998681208)
internal val Res.drawable.symbol_speed_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_speed_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_speed_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 760078822)
internal val Res.drawable.symbol_sports_football_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_sports_football_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_sports_football_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 459776104)
internal val Res.drawable.symbol_square_and_pencil_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_square_and_pencil_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_square_and_pencil_24.xml", -1, -1),
        )
      )
    }

/**
 * Same hash value as stat_movement. The two entries stay separate in both the properties and the
 * collector's map.
 */
@delegate:ResourceContentHash(hash = -1838504507)
internal val Res.drawable.symbol_square_foot_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_square_foot_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_square_foot_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -98064256)
internal val Res.drawable.symbol_star_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_star_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_star_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 2138233828)
internal val Res.drawable.symbol_star_shine_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_star_shine_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_star_shine_24.xml", -1, -1),
        )
      )
    }

/**
 * The hash is a signed 32-bit Int, so a negative value like this one is as valid as a positive
 * one. As elsewhere, it plays no part in lookup here.
 */
@delegate:ResourceContentHash(hash = -1474347)
internal val Res.drawable.symbol_swap_vert_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_swap_vert_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_swap_vert_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1861192105)
internal val Res.drawable.symbol_swords_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_swords_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_swords_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = 1520593909)
internal val Res.drawable.symbol_target_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_target_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_target_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1894052911)
internal val Res.drawable.symbol_text_snippet_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_text_snippet_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_text_snippet_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -1204089276)
internal val Res.drawable.symbol_undo_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_undo_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_undo_24.xml", -1, -1),
        )
      )
    }

@delegate:ResourceContentHash(hash = -335335210)
internal val Res.drawable.symbol_view_column_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_view_column_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_view_column_24.xml", -1, -1),
        )
      )
    }

/**
 * Last declaration. The collector below lists the same 95 names in the same order as the
 * declarations, so a new property must also get a matching put there, or it will be missing from
 * the name-keyed map.
 */
@delegate:ResourceContentHash(hash = -1635812114)
internal val Res.drawable.symbol_warning_24: DrawableResource by lazy {
      DrawableResource(
          "drawable:symbol_warning_24",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/symbol_warning_24.xml", -1, -1),
        )
      )
    }

/**
 * The annotation requires an opt-in to the library's internal resource API, so callers must opt in
 * before they can call this function. The function returns nothing. It only adds to the map it is
 * given, so entries already in that map survive unless a key here matches theirs.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable2Resources(map: MutableMap<String, DrawableResource>) {
      // Reading Res.drawable.misc_circle runs its lazy initializer if it has not yet run. Because
      // every following line does the same, one call here builds all 95 resources. Calling it
      // again reuses the cached instances. The value returned by put, the previous entry for the
      // key, is ignored.
      map.put("misc_circle", Res.drawable.misc_circle)
      // Each key is a string literal typed separately from the property read beside it. A typo in
      // the property name fails to compile, but a typo in the key silently registers the right
      // resource under the wrong name.
      map.put("monsters_chaotic_beasts", Res.drawable.monsters_chaotic_beasts)
      map.put("orks", Res.drawable.orks)
      map.put("stat_feel_no_pain", Res.drawable.stat_feel_no_pain)
      map.put("stat_fly", Res.drawable.stat_fly)
      map.put("stat_invuln", Res.drawable.stat_invuln)
      map.put("stat_leadership", Res.drawable.stat_leadership)
      map.put("stat_movement", Res.drawable.stat_movement)
      map.put("stat_objective_control", Res.drawable.stat_objective_control)
      map.put("stat_save", Res.drawable.stat_save)
      map.put("stat_toughness", Res.drawable.stat_toughness)
      map.put("stat_ward_save", Res.drawable.stat_ward_save)
      map.put("stat_wounds", Res.drawable.stat_wounds)
      // If the map already holds a key such as "symbol_123_24", put replaces the old value with
      // this resource. Within this function every key is distinct, so no entry overwrites another.
      map.put("symbol_123_24", Res.drawable.symbol_123_24)
      map.put("symbol_add_24", Res.drawable.symbol_add_24)
      map.put("symbol_add_circle_24", Res.drawable.symbol_add_circle_24)
      map.put("symbol_arrow_back_24", Res.drawable.symbol_arrow_back_24)
      map.put("symbol_arrow_drop_down_24", Res.drawable.symbol_arrow_drop_down_24)
      map.put("symbol_arrow_drop_up_24", Res.drawable.symbol_arrow_drop_up_24)
      map.put("symbol_bar_chart_24", Res.drawable.symbol_bar_chart_24)
      map.put("symbol_block_24", Res.drawable.symbol_block_24)
      map.put("symbol_blur_on_24", Res.drawable.symbol_blur_on_24)
      map.put("symbol_book_24", Res.drawable.symbol_book_24)
      map.put("symbol_calendar_today_24", Res.drawable.symbol_calendar_today_24)
      map.put("symbol_call_split_24", Res.drawable.symbol_call_split_24)
      map.put("symbol_camera_24", Res.drawable.symbol_camera_24)
      map.put("symbol_campaign_24", Res.drawable.symbol_campaign_24)
      map.put("symbol_casino_24", Res.drawable.symbol_casino_24)
      map.put("symbol_check_24", Res.drawable.symbol_check_24)
      map.put("symbol_chevron_right_24", Res.drawable.symbol_chevron_right_24)
      map.put("symbol_clock_loader_40_24", Res.drawable.symbol_clock_loader_40_24)
      map.put("symbol_close_24", Res.drawable.symbol_close_24)
      map.put("symbol_cloud_24", Res.drawable.symbol_cloud_24)
      map.put("symbol_collapse_content_24", Res.drawable.symbol_collapse_content_24)
      map.put("symbol_counter_1_24", Res.drawable.symbol_counter_1_24)
      map.put("symbol_counter_2_24", Res.drawable.symbol_counter_2_24)
      map.put("symbol_counter_3_24", Res.drawable.symbol_counter_3_24)
      map.put("symbol_counter_4_24", Res.drawable.symbol_counter_4_24)
      map.put("symbol_counter_5_24", Res.drawable.symbol_counter_5_24)
      map.put("symbol_crown_24", Res.drawable.symbol_crown_24)
      map.put("symbol_dataset_24", Res.drawable.symbol_dataset_24)
      map.put("symbol_delete_24", Res.drawable.symbol_delete_24)
      map.put("symbol_density_medium_24", Res.drawable.symbol_density_medium_24)
      map.put("symbol_density_small_24", Res.drawable.symbol_density_small_24)
      map.put("symbol_domino_mask_24", Res.drawable.symbol_domino_mask_24)
      map.put("symbol_double_arrow_down_24", Res.drawable.symbol_double_arrow_down_24)
      map.put("symbol_download_24", Res.drawable.symbol_download_24)
      map.put("symbol_edit_24", Res.drawable.symbol_edit_24)
      // The key follows the property name exactly, with no "_24" ending. This is the only
      // "symbol_" key in the list without it.
      map.put("symbol_edit_note", Res.drawable.symbol_edit_note)
      map.put("symbol_enterprise_24", Res.drawable.symbol_enterprise_24)
      map.put("symbol_equal_24", Res.drawable.symbol_equal_24)
      map.put("symbol_favorite_24", Res.drawable.symbol_favorite_24)
      map.put("symbol_file_open_24", Res.drawable.symbol_file_open_24)
      map.put("symbol_flag_24", Res.drawable.symbol_flag_24)
      map.put("symbol_flash_on_24", Res.drawable.symbol_flash_on_24)
      map.put("symbol_folder_24", Res.drawable.symbol_folder_24)
      map.put("symbol_folder_fill_24", Res.drawable.symbol_folder_fill_24)
      map.put("symbol_globe_24", Res.drawable.symbol_globe_24)
      map.put("symbol_group_24", Res.drawable.symbol_group_24)
      map.put("symbol_info_24", Res.drawable.symbol_info_24)
      map.put("symbol_instant_mix_24", Res.drawable.symbol_instant_mix_24)
      map.put("symbol_keyboard_capslock_24", Res.drawable.symbol_keyboard_capslock_24)
      map.put("symbol_link_24", Res.drawable.symbol_link_24)
      map.put("symbol_list_24", Res.drawable.symbol_list_24)
      map.put("symbol_lock_24", Res.drawable.symbol_lock_24)
      map.put("symbol_map_24", Res.drawable.symbol_map_24)
      map.put("symbol_monitor_24", Res.drawable.symbol_monitor_24)
      map.put("symbol_more_vert_24", Res.drawable.symbol_more_vert_24)
      // The longest key here. As with the rest, it matches its property name character for
      // character, and the stored value's id is that key with "drawable:" in front.
      map.put("symbol_network_intelligence_24", Res.drawable.symbol_network_intelligence_24)
      map.put("symbol_paw_24", Res.drawable.symbol_paw_24)
      map.put("symbol_pencil_24", Res.drawable.symbol_pencil_24)
      map.put("symbol_person_24", Res.drawable.symbol_person_24)
      map.put("symbol_pest_control_24", Res.drawable.symbol_pest_control_24)
      map.put("symbol_pie_chart_24", Res.drawable.symbol_pie_chart_24)
      map.put("symbol_play_arrow_24", Res.drawable.symbol_play_arrow_24)
      map.put("symbol_refresh_24", Res.drawable.symbol_refresh_24)
      map.put("symbol_remove_24", Res.drawable.symbol_remove_24)
      map.put("symbol_search_24", Res.drawable.symbol_search_24)
      map.put("symbol_settings_24", Res.drawable.symbol_settings_24)
      map.put("symbol_share_24", Res.drawable.symbol_share_24)
      map.put("symbol_shield_24", Res.drawable.symbol_shield_24)
      map.put("symbol_show_chart_24", Res.drawable.symbol_show_chart_24)
      map.put("symbol_speed_24", Res.drawable.symbol_speed_24)
      map.put("symbol_sports_football_24", Res.drawable.symbol_sports_football_24)
      map.put("symbol_square_and_pencil_24", Res.drawable.symbol_square_and_pencil_24)
      map.put("symbol_square_foot_24", Res.drawable.symbol_square_foot_24)
      map.put("symbol_star_24", Res.drawable.symbol_star_24)
      map.put("symbol_star_shine_24", Res.drawable.symbol_star_shine_24)
      map.put("symbol_swap_vert_24", Res.drawable.symbol_swap_vert_24)
      map.put("symbol_swords_24", Res.drawable.symbol_swords_24)
      map.put("symbol_target_24", Res.drawable.symbol_target_24)
      map.put("symbol_text_snippet_24", Res.drawable.symbol_text_snippet_24)
      map.put("symbol_undo_24", Res.drawable.symbol_undo_24)
      map.put("symbol_view_column_24", Res.drawable.symbol_view_column_24)
      // Last registration. After the function returns, the map holds an entry for each of the 95
      // names declared above, each pointing at the same instance that direct reads of the property
      // return.
      map.put("symbol_warning_24", Res.drawable.symbol_warning_24)
    }
