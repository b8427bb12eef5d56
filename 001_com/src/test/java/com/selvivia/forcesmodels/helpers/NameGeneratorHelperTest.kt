package com.selvivia.forcesmodels.helpers

import com.selvivia.forcesmodels.GameSystem
import java.io.File
import kotlin.test.Test
import kotlin.test.assertTrue

class NameGeneratorHelperTest {
    private val names = NameGeneratorHelper(File("001_com/src/main/resources/names.json").readText())

    @Test
    fun generatesNamesFromTheListOfTheGameSystemsGenre() {
        // Middle-earth is non-GW fantasy: a female hobbit gets a female first name from the hobbit list.
        val hobbit = names.generate(NameGeneratorHelper.NameCategory.hobbit, NameGeneratorHelper.Gender.female, GameSystem.middleEarth)
        val hobbits = names.data.middleEarth.hobbit
        val firstNames = hobbits.female!!.first + hobbits.universal!!.first
        assertTrue(firstNames.any { hobbit.startsWith("$it ") }, hobbit)

        // Titans read the loyalist titan list.
        val titan = names.generate(NameGeneratorHelper.NameCategory.loyalist, NameGeneratorHelper.Gender.male, GameSystem.adeptusTitanicus)
        assertTrue(names.data.adeptusTitanicus.loyalist.universal!!.first.any { titan.startsWith(it) }, titan)
    }
}
