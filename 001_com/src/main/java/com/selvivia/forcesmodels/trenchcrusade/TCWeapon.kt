/*
 * Fills a weapon's type, range, keywords and rules by matching each profile characteristic's name
 * to a key.
 */
package com.selvivia.forcesmodels.trenchcrusade

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class TCWeapon(val profile: ProfileVO) {
  val id get() = profile.id
  val name get() = profile.name
  var type = ""
  var range = ""
  var keywords = ""
  var rules = ""

  init {
    // Other names are ignored, and absent values stay empty. A repeated name keeps its last value.
    profile.characteristics?.forEach {
      when(it.name) {
        Keys.TrenchCrusade.Characteristics.typeKey -> type = it.value()
        Keys.TrenchCrusade.Characteristics.rangeKey -> range = it.value()
        Keys.TrenchCrusade.Characteristics.keywordsKey -> keywords = it.value()
        Keys.TrenchCrusade.Characteristics.rulesKey -> rules = it.value()
      }
    }
  }
}
