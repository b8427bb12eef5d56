/*
 * Defines one private lambda per country background. Each lambda takes a Modifier, a changed mask,
 * a default-bits mask and a Composer, and calls the matching background composable with them.
 * Every lambda passes the modifier and defaultBits through unchanged, sets the lowest bit of the
 * changed mask, and runs that mask through updateChangedFlags before the call. The fifth Int
 * argument is ignored, and since the lambdas share no state, the order they run in does not
 * matter.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/**
 * The Composer goes second, ahead of the flags, and defaultBits goes last, so the argument order
 * of the call differs from the lambda's parameter order. The mask is ORed with 1 before
 * updateChangedFlags sees it: 6 becomes 7, while 7 stays 7, so an already set lowest bit is never
 * altered.
 */
private val CanadaBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> CanadaBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val USABgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> USABackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val MoroccoBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> MoroccoBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val GhanaBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> GhanaBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val SenegalBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> SenegalBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val DRCongoBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> DRCongoBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

/**
 * Only the called background differs between lambdas, so adding a country means copying this
 * signature and argument order.
 */
private val BrazilBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> BrazilBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val AustraliaBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> AustraliaBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val NewZealandBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> NewZealandBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val PanamaBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> PanamaBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val CuracaoBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> CuracaoBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val CaboVerdeBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> CaboVerdeBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val BosniaBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> BosniaBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val ParaguayBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> ParaguayBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

/**
 * A null Modifier or Composer is forwarded as is, with no check here.
 */
private val JordanBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> JordanBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }
