/*
 * Wraps a psyker profile, copying its cast, deny, powers-known and other characteristic values
 * into string fields once, at construction. Each field stays empty when no matching characteristic
 * exists.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class W40KPsyker(var profile: ProfileVO)
{
    val id
        get() = profile.id

    val name
        get() = profile.name

    var cast: String = ""
    var deny: String = ""
    var powersKnown: String = ""

    var other: String = ""

    val value
        get() = capacityCharacteristic!!.value()

    var capacityCharacteristic: CharacteristicVO? = null

    init
    {
        // Requires profile.characteristics to be non-null. When two characteristics share a name,
        // the later one overwrites the earlier one.
        for (e in profile.characteristics!!)
        {
            if (e.name == Keys.Warhammer40k9e.Characteristics.castKey)
            {
                cast = e.value()
            }
            else if (e.name == Keys.Warhammer40k9e.Characteristics.denyKey)
            {
                deny = e.value()
            }
            else if (e.name == Keys.Warhammer40k9e.Characteristics.powersKnownKey)
            {
                powersKnown = e.value()
            }
            else if (e.name == Keys.Warhammer40k9e.Characteristics.otherKey)
            {
                // An other value of exactly "Smite" is never stored, so other keeps its previous
                // value, which is empty if nothing else matched.
                if (e.value() != "Smite")
                {
                    other = e.value()
                }
            }
        }
    }
}
