/*
 * Renders a unit's header badges. Each icon is resolved through IconResolver, and the painter, or
 * null when no drawable resolves, goes to SharedUnitRoleTag with a label. Fixed role flags,
 * game-specific tags and chaos god tags each have their own composable. The file also holds a
 * thumbnail crossfade and a helper that resets the header more-menu state.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.selvivia.forcescore.compose.forcelist.ChaosGodTag
import com.selvivia.forcescore.compose.forcelist.GameSpecificTag
import com.selvivia.forcescore.compose.forcelist.SharedUnitRoleTag
import com.selvivia.forcescore.compose.forcelist.UnitRowIcons
import com.selvivia.forcescore.utils.IconResolver
import org.jetbrains.compose.resources.painterResource

@Composable
fun BadgeTags(isChief: Boolean, isTerrain: Boolean, isEndlessSpell: Boolean, isIncarnate: Boolean) {
    // Each flag is checked on its own, so several badges can show together, always in the order
    // chief, scenery, endless spell, incarnate.
    if (isChief) {
        val res = IconResolver.drawableForIcon(UnitRowIcons.CHIEF)
        SharedUnitRoleTag(res?.let { painterResource(it) }, "")
    }
    if (isTerrain) {
        val res = IconResolver.drawableForIcon(UnitRowIcons.TERRAIN)
        SharedUnitRoleTag(res?.let { painterResource(it) }, "Scenery")
    }
    if (isEndlessSpell) {
        val res = IconResolver.drawableForIcon(UnitRowIcons.ENDLESS_SPELL)
        SharedUnitRoleTag(res?.let { painterResource(it) }, "Endless Spell")
    }
    if (isIncarnate) {
        val res = IconResolver.drawableForIcon(UnitRowIcons.INCARNATE)
        SharedUnitRoleTag(res?.let { painterResource(it) }, "Incarnate")
    }
}

@Composable
fun GameSpecificBadgeTags(gameSpecificTags: List<GameSpecificTag>) {
    // One badge per entry in list order; an empty list renders nothing.
    for (entry in gameSpecificTags) {
        val res = IconResolver.drawableForIcon(entry.icon)
        SharedUnitRoleTag(res?.let { painterResource(it) }, entry.name)
    }
}

@Composable
fun ChaosGodBadgeTags(chaosGodTags: List<ChaosGodTag>) {
    // Dark mode is read once per composition and passed to every tag's color, so badge colors
    // follow the current theme.
    val isDarkMode = com.selvivia.forcescore.compose.theme.forcesThemeIsDark()
    for (chaosTag in chaosGodTags) {
        val badgeColor = Color(chaosTag.color(isDarkMode))
        val res = IconResolver.drawableForIcon(chaosTag.icon)
        SharedUnitRoleTag(res?.let { painterResource(it) }, chaosTag.name, badgeColor)
    }
}

private fun thumbnailContentTransform(scope: AnimatedContentTransitionScope<*>): ContentTransform {
    // Both fades last 300 ms and run together, so outgoing and incoming content crossfade.
    return fadeIn(tween(300)) togetherWith fadeOut(tween(300))
}


/**
 * Close the entire header more menu state machine.
 */
private fun stateMachineHeaderMoreMenuCloseAll(
    showMenu: MutableState<Boolean>,
    showTagSubmenu: MutableState<Boolean>,
    submenuStack: MutableState<List<List<UnitMenuItem>>>
) {
    // Emptying the stack with both flags means a reopened menu starts at the top level, not inside
    // a stale nested submenu.
    showMenu.value = false
    showTagSubmenu.value = false
    submenuStack.value = emptyList()
}
