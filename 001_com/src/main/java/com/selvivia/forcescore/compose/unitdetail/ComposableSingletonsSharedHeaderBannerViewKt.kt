/*
 * Keeps fixed pieces of composable UI as values in one object: short text labels, small icons
 * tinted from the current Material theme, and plain tooltips. Each tooltip value gets its content
 * by referring to a text value declared just before it in this object. None of the values take
 * parameters or hold state; when composed they read only the theme and drawable resources.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_arrow_back_24
import forces.forcescore.generated.resources.symbol_edit_24
import forces.forcescore.generated.resources.symbol_edit_note
import forces.forcescore.generated.resources.symbol_more_vert_24
import org.jetbrains.compose.resources.painterResource

/**
 * The opt-in is needed because TooltipScope and PlainTooltip are experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object `ComposableSingletons$SharedHeaderBannerViewKt` {
    val `lambda$544772144`: @Composable () -> Unit = {
        Text(text = "Set thumbnail")
    }

    /**
     * The TooltipScope receiver means this lambda can only be invoked where a tooltip scope is
     * supplied.
     */
    val `lambda$-19694142`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `ComposableSingletons$SharedHeaderBannerViewKt`.`lambda$544772144`)
    }

    /**
     * Same text as the earlier Set thumbnail label but a separate instance, paired with the
     * tooltip that follows.
     */
    val `lambda$-1500521974`: @Composable () -> Unit = {
        Text(text = "Set thumbnail")
    }

    val `lambda$-1819107656`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `ComposableSingletons$SharedHeaderBannerViewKt`.`lambda$-1500521974`)
    }

    val `lambda$-1985995610`: @Composable () -> Unit = {
        Text(text = "Edit custom name")
    }

    val `lambda$1454022072`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `ComposableSingletons$SharedHeaderBannerViewKt`.`lambda$-1985995610`)
    }

    /**
     * This is the only icon here with a content description, and at 18dp it is larger than the
     * 16dp icons.
     */
    val `lambda$1620989702`: @Composable () -> Unit = {
        Icon(painter = painterResource(Res.drawable.symbol_more_vert_24), contentDescription = "More options",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val `lambda$-1880221311`: @Composable () -> Unit = {
        Text(text = "Edit Name")
    }

    /**
     * A null description keeps this icon out of accessibility announcements, so any meaning must
     * come from accompanying text.
     */
    val `lambda$306481028`: @Composable () -> Unit = {
        Icon(painter = painterResource(Res.drawable.symbol_edit_24),
            contentDescription = null, modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface)
    }

    val `lambda$-1333828670`: @Composable () -> Unit = {
        Text(text = "Edit Notes")
    }

    val `lambda$852873669`: @Composable () -> Unit = {
        Icon(painter = painterResource(Res.drawable.symbol_edit_note),
            contentDescription = null, modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface)
    }

    val `lambda$1868267892`: @Composable () -> Unit = {
        Text(text = "Remove Tag")
    }

    /**
     * The label uses onSurfaceVariant, the same color as the arrow icon below, unlike the
     * onSurface tint of the edit icons.
     */
    val `lambda$1900550482`: @Composable () -> Unit = {
        Text(text = "Back", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val `lambda$-1631684305`: @Composable () -> Unit = {
        Icon(painter = painterResource(Res.drawable.symbol_arrow_back_24),
            contentDescription = null, modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val `lambda$-1989371622`: @Composable () -> Unit = {
        Text(text = "Set tag")
    }

    /**
     * Wraps the Set tag text declared just above.
     */
    val `lambda$-1527457720`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `ComposableSingletons$SharedHeaderBannerViewKt`.`lambda$-1989371622`)
    }

    /**
     * Same text as the earlier Remove Tag label but a separate instance.
     */
    val `lambda$-1396656673`: @Composable () -> Unit = {
        Text(text = "Remove Tag")
    }
}
