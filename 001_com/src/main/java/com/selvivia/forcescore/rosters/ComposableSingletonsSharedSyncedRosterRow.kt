package com.selvivia.forcescore.rosters

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_more_vert_24
import org.jetbrains.compose.resources.painterResource

// Overflow ("more") icon shown on a synced roster row.
internal val GoMoreIcon: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_more_vert_24), contentDescription = null)
}
