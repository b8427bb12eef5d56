/*
 * Declares string resources that are built lazily, one per key, all read from a single compiled
 * strings file under the MD prefix. Each property pairs its key with exactly one ResourceItem that
 * has no qualifiers, so that item is the only candidate for every configuration. The lazy delegate
 * builds the StringResource once, on first access.
 */
package forces.forcescore.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Each string is one line of values/strings.commonMain.cvr ("string|key|base64 value"); the offset
 * and size below are that line's bytes in the file.
 */
private const val MD: String = "composeResources/forces.forcescore.generated.resources/"

/**
 * The entries sit back to back in the file. Each offset is the previous offset plus its size plus
 * one separator byte, so menu_back starts at 0 + 28 + 1 = 29 and tag_alpha_strike at 29 + 25 + 1 =
 * 55. Adding, removing or editing one line shifts the offset of every later entry.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.edit_tag: StringResource by lazy {
      StringResource("string:edit_tag", "edit_tag", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 0, 28),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.menu_back: StringResource by lazy {
      StringResource("string:menu_back", "menu_back", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29, 25),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.tag_alpha_strike: StringResource by lazy {
      StringResource("string:tag_alpha_strike", "tag_alpha_strike", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55, 40),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.tag_assault: StringResource by lazy {
      StringResource("string:tag_assault", "tag_assault", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96, 31),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.tag_experimental: StringResource by lazy {
      StringResource("string:tag_experimental", "tag_experimental", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128, 40),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.tag_non_viable: StringResource by lazy {
      StringResource("string:tag_non_viable", "tag_non_viable", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 169, 38),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.tag_remove: StringResource by lazy {
      StringResource("string:tag_remove", "tag_remove", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 208, 34),
      ))
    }
