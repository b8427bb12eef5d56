/*
 * Wraps a transport profile and keeps the characteristic whose name matches the capacity key, so
 * value can return its text.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class W40KTransport(var profile: ProfileVO)
{
    val gameSystem: GameSystem = GameSystem.warhammer40k9thEdition
    val id
        get() = profile.id

    val name
        get() = profile.name

    val value
        get() = capacityCharacteristic!!.value()

    var capacityCharacteristic: CharacteristicVO? = null

    init
    {
        // A null characteristics list leaves capacityCharacteristic null, and value then throws.
        // With several capacity entries, the last one wins.
        profile.characteristics?.forEach { e ->
            if (e.name == Keys.Warhammer40k9e.Characteristics.capacityKey)
            {
                capacityCharacteristic = e
            }
        }
    }
}
