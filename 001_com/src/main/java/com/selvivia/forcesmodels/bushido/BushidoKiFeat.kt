package com.selvivia.forcesmodels.bushido

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class BushidoKiFeat(val profile: ProfileVO)
{
    var name = profile.name
    var cost: String = ""
    var timing: String = ""
    var subject: String = ""
    var limitation: String = ""
    var description: String = ""
    var grantedBy: String? = null

    val id get() = profile.id

    init {
        // Two profile shapes flow through here:
        //  - Regular ki feat profiles with explicit Cost / Timing / Subject /
        //    Limitation characteristics.
        //  - Special Card profiles, whose Description is held apart and
        //    only used when no other description was found.
        val profileType = profile.typeName
        // Cards are recognised by profile type name alone, and every other type is parsed as a
        // regular feat.
        val isCard = profileType == Keys.Bushido.Profiles.specialCardKiFeatKey
        var cardDescription = ""

        profile.characteristics?.forEach {
            when (it.name)
            {
                Keys.Bushido.Characteristics.costKey -> cost = it.value()
                Keys.Bushido.Characteristics.timingKey -> timing = it.value()
                Keys.Bushido.Characteristics.subjectKey -> subject = it.value()
                Keys.Bushido.Characteristics.limitationKey -> limitation = it.value()
                Keys.Bushido.Characteristics.descriptionKey -> {
                    // Special Card profiles keep their Description separate
                    // from the mechanical description.
                    if (isCard) cardDescription = it.value() else description = it.value()
                }
                Keys.Bushido.Characteristics.nameKey -> {
                    // Cards may carry their title in a "Name" characteristic
                    // rather than ProfileVO.name; a non-blank one replaces it.
                    if (isCard && it.value().isNotBlank()) name = it.value()
                }
                // On regular profiles this and Description write the same field, so the later
                // characteristic wins.
                Keys.Bushido.Characteristics.kiFeatDescriptionKey -> description = it.value()
            }
        }

        if (isCard)
        {
            // This reads profile.name, so grantedBy keeps the profile title even when a Name
            // characteristic replaced name.
            val label = profile.name
            grantedBy = label
            if (description.isBlank()) description = cardDescription
        }
    }

    /**
     * Blank and "-" parts are dropped, e.g. cost "2", timing "Active", a blank subject and
     * limitation "-" give "Ki 2 · Active".
     */
    fun headerLine(): String
    {
        return listOf(
            if (cost.isNotBlank()) "Ki $cost" else null,
            timing, subject, limitation
        ).filterNotNull()
            .filter { it.isNotBlank() && it != "-" }
            .joinToString(" · ")
    }
}
