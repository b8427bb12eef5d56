/*
 * Holds one stratagem record and derives display values from it. The faction prefix feeds the core
 * check, while the type text and detachment name pick the group a stratagem is listed under. Each
 * section getter writes a debug line, then asks HtmlParser for one labelled section of the HTML
 * description.
 */
package com.selvivia.forcesmodels.stratagems

import com.selvivia.forcescore.helpers.ForcesLog

data class StratagemData(
    val factionId: String,
    val id: String,
    val name: String,
    val type: String,
    val cpCost: Int,
    val legend: String,
    val turn: String,
    val phase: String,
    val detachment: String?,
    val detachmentId: String?,
    val descriptionHtml: String
) {
    // Leading letters of the faction id, or "UN" when there are none
    val factionPrefix: String
        get() = factionId.takeWhile { it.isLetter() }.ifEmpty { "UN" }

    fun isCoreStratagem(): Boolean {
        // Either test is enough: factionId "CORE1" gives prefix "CORE", and any stratagem with a
        // null or empty detachment also counts as core.
        return factionPrefix == "CORE" || detachment.isNullOrEmpty()
    }

    /**
     * A cost of 2 renders as "2CP", with no space.
     */
    fun costDisplay(): String = "${cpCost}CP"

    fun isBoardingAction(): Boolean {
        return type.contains("Boarding", ignoreCase = true)
    }

    fun isChallenger(): Boolean {
        return type.contains("Challenger", ignoreCase = true)
    }

    fun getGroupName(): String {
        // Order decides ties, so a type naming both "Core" and "Boarding" lands under "Core
        // Stratagems". The detachment name is used only when no keyword matches.
        return when {
            type.contains("Core", ignoreCase = true) -> "Core Stratagems"
            type.contains("Boarding", ignoreCase = true) -> "Boarding Actions"
            type.contains("Challenger", ignoreCase = true) -> "Challenger"
            !detachment.isNullOrEmpty() -> detachment
            else -> "Other"
        }
    }

    fun getDescriptionPlain(): String {
        return HtmlParser.stripHtml(descriptionHtml)
    }

    fun getWhenText(): String? {
        ForcesLog.d("[StratagemData] Getting whenText for stratagem: '$name' (detachment: '$detachment')")
        // The "TRIGGER:" section is tried only when the "WHEN:" lookup returns null.
        return HtmlParser.extractSection("WHEN:", descriptionHtml) 
            ?: HtmlParser.extractSection("TRIGGER:", descriptionHtml)
    }

    fun getTargetText(): String? {
        ForcesLog.d("[StratagemData] Getting targetText for stratagem: '$name' (detachment: '$detachment')")
        return HtmlParser.extractSection("TARGET:", descriptionHtml)
    }

    fun getEffectText(): String? {
        ForcesLog.d("[StratagemData] Getting effectText for stratagem: '$name' (detachment: '$detachment')")
        return HtmlParser.extractSection("EFFECT:", descriptionHtml)
    }

    fun getRestrictionsText(): String? {
        ForcesLog.d("[StratagemData] Getting restrictionsText for stratagem: '$name' (detachment: '$detachment')")
        return HtmlParser.extractSection("RESTRICTIONS:", descriptionHtml)
    }
}
