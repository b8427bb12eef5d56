package com.selvivia.forcescore.mathhammer

import com.selvivia.forcescore.desktop.MathhammerAttack
import com.selvivia.forcescore.desktop.mathhammerFacts
import kotlin.test.assertEquals
import org.junit.Test

class GetMathhammerPresetsUseCaseTest {
    @Test
    fun flowAgainstKnightPresetUsesItsInvulnerableSave() {
        val knight = GetMathhammerPresetsUseCase.shared.getW40k10ePresets().first { it.name == "Knight" }
        // 24 S12 AP-3 shots hitting on 3+ with D6+1 damage: 16 hits, 10.67 wounds; the 3+ save at
        // AP-3 needs 6+, so the 5+ invulnerable is used and fails 4/6 -> 7.11 unsaved x 4.5 = 32
        // damage on average (40 had the armour save been used).
        val facts = mathhammerFacts(MathhammerAttack("1", 24, 3, 12, -3, "D6+1"), knight, runs = 4000)
        val mean = Regex("The mean is \\*\\*([0-9.]+)\\*\\*").find(facts[2])!!.groupValues[1].toDouble()
        assertEquals(32.0, mean, 1.0)
    }
}
