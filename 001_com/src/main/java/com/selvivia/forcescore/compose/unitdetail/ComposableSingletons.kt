/*
 * Holds fixed pieces of Compose UI as stored lambdas: inset list dividers, a faded "Add notes..."
 * hint and small discard and save icons. Each value reads its colour from the current
 * MaterialTheme when it composes, so it follows theme changes without holding any state of its
 * own. The divider lambdas take a LazyItemScope receiver, so they fit the content of a lazy list
 * item; the text and icon lambdas take nothing and fit any plain content slot.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_check_24
import forces.forcescore.generated.resources.symbol_close_24

import org.jetbrains.compose.resources.painterResource

/**
 * Each property holds one lambda kept in this object, so every read returns the same instance.
 */
object `ComposableSingletons$SharedUnitDetailViewKt` {

    /**
     * Draws an outline-coloured rule at 25% alpha, starting 16dp in from the leading edge.
     */
    internal val `lambda$-1385293318`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
        )
    }

    /**
     * Same inset rule at 15% alpha, a fainter line than the 25% variants.
     */
    internal val `lambda$1892076355`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
        )
    }

    internal val `lambda$-585231840`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
        )
    }

    internal val `lambda$-1592617988`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
        )
    }

    internal val `lambda$1446326415`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
        )
    }

    /**
     * Fixed hint text in onSurfaceVariant at half alpha, dimmer than normal body text.
     */
    internal val `lambda$1872065974`: @Composable () -> Unit = {
        Text(
            text = "Add notes...",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        )
    }

    /**
     * 20dp close icon in the primary colour; accessibility services read "Discard" as its
     * description.
     */
    internal val `lambda$-7038001`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.symbol_close_24),
            contentDescription = "Discard",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * 20dp check icon matching the discard icon's size and tint, described as "Save".
     */
    internal val `lambda$643700216`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.symbol_check_24),
            contentDescription = "Save",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Same discard icon as the earlier one, held as a separate instance.
     */
    internal val `lambda$33397873`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.symbol_close_24),
            contentDescription = "Discard",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val `lambda$-1160398616`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.symbol_check_24),
            contentDescription = "Save",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
