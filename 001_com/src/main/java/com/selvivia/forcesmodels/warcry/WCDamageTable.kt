/*
 * Wraps a profile and picks out its movement and damage characteristics once, at construction, by
 * comparing characteristic names with keys in Keys.WarhammerAgeOfSigmar.
 */
package com.selvivia.forcesmodels.warcry

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

/**
 * Model of the damage table profile-type on a unit or model.
 */
class WCDamageTable(var profile: ProfileVO?) {

	/**
	 * Left uninitialized when the profile is null or lacks the movement key; getMovement then
	 * throws UninitializedPropertyAccessException.
	 */
	private lateinit var movementCharacteristic: CharacteristicVO
	private var damageCharacteristic: CharacteristicVO? = null

	init {
		profile?.characteristics?.forEach { ch ->
			if (ch.name == Keys.WarhammerAgeOfSigmar.Characteristics.movementKey) {
				movementCharacteristic = ch
			} else if (ch.name == Keys.WarhammerAgeOfSigmar.Characteristics.damageKey) {
				damageCharacteristic = ch
			}
		}
	}

	/**
	 * Throws if profile is null. Reassigning profile does not refresh the characteristics picked
	 * in init.
	 */
	fun getId(): String = profile!!.id

	fun getName(): String = profile!!.name

	fun getMovement(): String = movementCharacteristic.value()

	fun getDamage(): String? = damageCharacteristic?.value()

}
