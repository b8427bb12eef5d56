/*
 * Holds six fixed composable lambdas, each an extension on LazyItemScope that ignores its scope
 * and emits either the weapon table header or one horizontal divider. Because they are vals of an
 * object, each is built once by composableLambdaInstance and the same instance is returned on
 * every read. The dividers differ only in inset (16dp on both sides or start only) and in outline
 * alpha (0.25 or 0.15).
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared lazy-list item lambdas; each key identifies its group to the composer.
internal object ComposableSingletonsSharedWTOWUnitDetailViewKt {

    /**
     * Emits only WTOWWeaponTableHeader; the LazyItemScope argument is unused.
     */
    internal val `lambda$142746495`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(142746495, false) @Composable { _: LazyItemScope ->
            WTOWWeaponTableHeader()
        } as @Composable LazyItemScope.() -> Unit

    /**
     * The only divider inset on both sides; its 0.25 alpha draws it more strongly than the 0.15
     * variants.
     */
    internal val `lambda$866036928`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(866036928, false) @Composable { _: LazyItemScope ->
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
            )
        } as @Composable LazyItemScope.() -> Unit

    /**
     * A start-only inset lets the line reach the trailing edge; at 0.15 alpha it is the fainter
     * variant.
     */
    internal val `lambda$2094111950`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(2094111950, false) @Composable { _: LazyItemScope ->
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
            )
        } as @Composable LazyItemScope.() -> Unit

    /**
     * Same inset as above but at 0.25 alpha, so it draws exactly like the -925508501 lambda,
     * though its separate key keeps it a distinct group.
     */
    internal val `lambda$-637400587`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-637400587, false) @Composable { _: LazyItemScope ->
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
            )
        } as @Composable LazyItemScope.() -> Unit

    /**
     * Draws the same divider as the 2094111950 lambda, under its own key.
     */
    internal val `lambda$-1871220029`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-1871220029, false) @Composable { _: LazyItemScope ->
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
            )
        } as @Composable LazyItemScope.() -> Unit

    /**
     * Draws the same divider as the -637400587 lambda.
     */
    internal val `lambda$-925508501`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-925508501, false) @Composable { _: LazyItemScope ->
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
            )
        } as @Composable LazyItemScope.() -> Unit
}
