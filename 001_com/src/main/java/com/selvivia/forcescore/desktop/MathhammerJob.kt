/*
 * Estimates damage by simulation. A [MathhammerAttack] built from the typed fields is run through
 * [Warhammer40KFlow] many times against one defender preset, and the damage of each run is
 * tallied. [MathhammerChartHelper] then turns the tally into text facts. [MathhammerScreen] keeps
 * every field as text and parses it only when a preset is clicked, then shows that preset's name
 * followed by the facts. Nothing is cached, so each click runs the whole simulation again.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.helpers.MathhammerChartHelper
import com.selvivia.forcescore.mathhammer.GetMathhammerPresetsUseCase
import com.selvivia.forcescore.mathhammer.W40k10ePreset
import com.selvivia.mathhammerk.Warhammer40KFlow
import com.selvivia.mathhammerk.Warhammer40KFlowParams

/** The attacker's profile as typed in: attacks and damage are dice formulas such as "D6+1". */
class MathhammerAttack(
    val attacks: String, val attackers: Int, val toHit: Int, val strength: Int,
    val armourPenetration: Int, val damage: String,
)

/** Runs [Warhammer40KFlow] [runs] times against [preset] and returns the chart helper's facts. */
fun mathhammerFacts(attack: MathhammerAttack, preset: W40k10ePreset, runs: Int = 1000): List<String> {
    /**
     * Maps each damage total to the number of runs that dealt it, so with 1000 runs the counts add
     * up to 1000.
     */
    val damageCounts = mutableMapOf<Int, Int>()
    repeat(runs) {
        // Rerolls, auto hits, cover and the defender's reductions are fixed off; only the typed
        // profile and the preset's toughness, save, invulnerable save and health vary.
        val damage = Warhammer40KFlow(Warhammer40KFlowParams(
            attacks = attack.attacks, attackers = attack.attackers, toHit = attack.toHit,
            rerollHitsRollsOf = 0, autoHits = false, rerollWoundRollsOf = 0,
            strength = attack.strength, armourPenetration = attack.armourPenetration, damage = attack.damage,
            defenderToughness = preset.toughness, defenderSave = preset.save, defenderCover = 0,
            defenderReducesAPBy = null, defenderReducesDamageBy = null,
            defenderInvulnerableSave = preset.invulnerableSave, defenderHealth = preset.health,
        )).run()
        // A damage total seen for the first time starts from 0, so its count becomes 1.
        damageCounts[damage] = (damageCounts[damage] ?: 0) + 1
    }
    /**
     * The run count goes in beside the tally, for example runs 1000 with {0: 400, 1: 600}.
     */
    return MathhammerChartHelper.generateFacts(MathhammerChartHelper.mapResults(runs, damageCounts))
}

/** The attacker's profile, the defender presets, and the facts of a run against the chosen one. */
@Composable
fun MathhammerScreen() {
    // The presets are read once per composition of the screen.
    val presets = remember { GetMathhammerPresetsUseCase.shared.getW40k10ePresets() }
    // Fields hold raw text so partial input such as "-" can be typed; nothing is parsed until a
    // preset is clicked.
    var attacks by remember { mutableStateOf("2") }
    var attackers by remember { mutableStateOf("5") }
    var toHit by remember { mutableStateOf("3") }
    var strength by remember { mutableStateOf("4") }
    var armourPenetration by remember { mutableStateOf("-1") }
    var damage by remember { mutableStateOf("1") }
    // Replaced on each click and kept until the next one.
    var facts by remember { mutableStateOf(emptyList<String>()) }
    Row(Modifier.padding(16.dp)) {
        Column(Modifier.width(220.dp)) {
            OutlinedTextField(attacks, { attacks = it }, label = { Text("Attacks") })
            OutlinedTextField(attackers, { attackers = it }, label = { Text("Attackers") })
            OutlinedTextField(toHit, { toHit = it }, label = { Text("To hit") })
            OutlinedTextField(strength, { strength = it }, label = { Text("Strength") })
            OutlinedTextField(armourPenetration, { armourPenetration = it }, label = { Text("AP") })
            OutlinedTextField(damage, { damage = it }, label = { Text("Damage") })
        }
        LazyColumn(Modifier.width(320.dp).padding(start = 16.dp)) {
            items(presets) { preset ->
                Column(Modifier.clickable {
                    // Each unparsable number falls back to a default, in field order 1, 4, 4 and
                    // 0, so an empty To hit field runs as 4. Attacks and damage are passed as
                    // typed, as dice formulas.
                    val attack = MathhammerAttack(attacks, attackers.toIntOrNull() ?: 1, toHit.toIntOrNull() ?: 4,
                        strength.toIntOrNull() ?: 4, armourPenetration.toIntOrNull() ?: 0, damage)
                    // The preset's name comes first, so the facts column shows which defender they
                    // belong to.
                    facts = listOf(preset.name) + mathhammerFacts(attack, preset)
                }.padding(8.dp)) {
                    Text(preset.name)
                    Text(preset.subtitle)
                }
            }
        }
        // Any "**" in a fact is removed so it reads as plain text.
        Column(Modifier.padding(start = 16.dp)) { facts.forEach { Text(it.replace("**", "")) } }
    }
}
