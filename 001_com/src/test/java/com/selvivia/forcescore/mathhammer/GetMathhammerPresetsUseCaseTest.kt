package com.selvivia.forcescore.mathhammer

import com.selvivia.mathhammerk.Warhammer40KFlow
import com.selvivia.mathhammerk.Warhammer40KFlowParams
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Test

class GetMathhammerPresetsUseCaseTest {
    @Test
    fun flowAgainstKnightPresetUsesItsInvulnerableSave() {
        val knight = GetMathhammerPresetsUseCase.shared.getW40k10ePresets().first { it.name == "Knight" }
        val flow = Warhammer40KFlow(Warhammer40KFlowParams(
            attacks = "1", attackers = 24000, toHit = 3, rerollHitsRollsOf = 0, autoHits = false,
            rerollWoundRollsOf = 0, strength = 12, armourPenetration = -3, damage = "D6+1",
            defenderToughness = knight.toughness, defenderSave = knight.save, defenderCover = 0,
            defenderReducesAPBy = null, defenderReducesDamageBy = null,
            defenderInvulnerableSave = knight.invulnerableSave, defenderHealth = knight.health))

        // Hit 3+ passes 4/6: 24000 x 4/6 = 16000; S12 vs T11 wounds 3+ -> 10667; the 3+ save at
        // AP-3 needs 6+, so the 5+ invulnerable is used and fails 4/6 -> 7111 unsaved; D6+1
        // averages 4.5 -> 32000 (40000 had the armour save been used). No hit reaches 26 HP.
        val damage = flow.run()
        assertTrue(damage in 30300..33700, "damage $damage")
        assertEquals(0, flow.detailedResult!!.modelsKilled)
    }
}
