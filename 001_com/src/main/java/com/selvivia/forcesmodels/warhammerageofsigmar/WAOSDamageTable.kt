/*
 * Holds up to five characteristic slots of a profile's damage table, exposing each slot's value
 * and, after an explicit init call, its title. The constructor fills the slots by matching
 * characteristic names against the variable keys. initForKragnos and initKatakros instead reassign
 * the profile and take slots by list position, also setting titles, so titles stay null unless one
 * of them runs.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class WAOSDamageTable (
    var profile: ProfileVO?
) {
    var title1: String? = null
    var title2: String? = null
    var title3: String? = null
    var title4: String? = null
    var title5 : String? = null

    /**
     * This is left unset if no characteristic has the first variable key, so variable1 throws
     * until an init method assigns it.
     */
    private lateinit var variable1Characteristic : CharacteristicVO
    private var variable2Characteristic : CharacteristicVO? = null
    private var variable3Characteristic : CharacteristicVO? = null
    private var variable4Characteristic : CharacteristicVO? = null
    private var variable5Characteristic : CharacteristicVO? = null

    /**
     * Throws if profile is null, which the constructor allows.
     */
    fun getId() : String {
        return profile!!.id
    }

    fun getName() : String {
        return profile!!.name
    }

    /**
     * A characteristic matching no key is ignored; if two share a key, the later one overwrites
     * the earlier.
     */
    init {
        this.profile?.characteristics?.forEach {
            if (it.name ==  Keys.WarhammerAgeOfSigmar.Characteristics.variable1Key) {
                variable1Characteristic = it
            }else if (it.name == Keys.WarhammerAgeOfSigmar.Characteristics.variable2Key) {
                variable2Characteristic = it
            }else if (it.name == Keys.WarhammerAgeOfSigmar.Characteristics.variable3Key) {
                variable3Characteristic = it
            }else if (it.name == Keys.WarhammerAgeOfSigmar.Characteristics.variable4Key) {
                variable4Characteristic = it
            }else if (it.name == Keys.WarhammerAgeOfSigmar.Characteristics.variable5Key) {
                variable5Characteristic = it
            }
        }
    }

    val variable1 : String get() {
        return variable1Characteristic.value()
    }

    /**
     * Slots 2 to 5 are nullable, so these getters return null when the profile lacked that key.
     */
    val variable2 : String? get() {
        return variable2Characteristic?.value()
    }

    val variable3 : String? get() {
        return variable3Characteristic?.value()
    }

    val variable4 : String? get() {
        return variable4Characteristic?.value()
    }

    val variable5 : String? get() {
        return variable5Characteristic?.value()
    }


    /**
     * Needs at least five characteristics, otherwise the indexing throws; the first five in list
     * order replace any key-matched slots.
     */
    fun initForKragnos(profile: ProfileVO) {
        this.profile = profile

        variable1Characteristic = profile.characteristics!![0]
        variable2Characteristic = profile.characteristics!![1]
        variable3Characteristic = profile.characteristics!![2]
        variable4Characteristic = profile.characteristics!![3]
        variable5Characteristic = profile.characteristics!![4]

        this.title1 = variable1Characteristic.name
        this.title2 = variable2Characteristic?.name
        this.title3 = variable3Characteristic?.name
        this.title4 = variable4Characteristic?.name
        this.title5 = variable5Characteristic?.name
    }

    /**
     * Needs at least three characteristics; only slots 1 to 3 and their titles are replaced, so
     * slots 4 and 5 keep whatever the constructor or an earlier init left.
     */
    fun initKatakros(profile: ProfileVO) {
        this.profile = profile

        variable1Characteristic = profile.characteristics!![0]
        variable2Characteristic = profile.characteristics!![1]
        variable3Characteristic = profile.characteristics!![2]

        this.title1 = variable1Characteristic.name
        this.title2 = variable2Characteristic?.name
        this.title3 = variable3Characteristic?.name
    }
}
