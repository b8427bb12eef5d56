/*
 * Holds exact game system title strings as compile-time constants, grouped by game family. Because
 * each is a const val, it is inlined wherever it is read. Comparisons against these values are
 * exact and case-sensitive, so spelling, punctuation and year suffixes must match character for
 * character.
 */
package com.selvivia.forcescore.constants

/**
 * Standardized game system names
 */
object GameSystemNames {

    // Warhammer 40K variants
    const val WARHAMMER_40K_2ND_EDITION = "Warhammer 40k 2nd Edition"
    /**
     * Later editions spell the title as 40,000 with a comma, unlike the 40k spelling of
     * WARHAMMER_40K_2ND_EDITION.
     */
    const val WARHAMMER_40K_4TH_EDITION = "Warhammer 40,000 4th Edition"
    const val WARHAMMER_40K_8TH_EDITION = "Warhammer 40,000 8th Edition"
    const val WARHAMMER_40K_9TH_EDITION = "Warhammer 40,000 9th Edition"
    const val WARHAMMER_40K_10TH_EDITION = "Warhammer 40,000 10th Edition"
    /**
     * Unlike its neighbours, this is a lowercase key with underscores rather than a display title,
     * so it equals only that exact key.
     */
    const val WARHAMMER_40K_10TH_EDITION_LISTFORGE = "wh40k-10e_main"
    const val WARHAMMER_40K_11TH_EDITION = "Warhammer 40,000 11th Edition"
    const val AERONAUTICA_IMPERIALIS = "Warhammer 40,000: Aeronautica Imperialis"

    // Horus Heresy variants
    const val THE_HORUS_HERESY_OLD = "(HH V2) Horus Heresy (2022)"
    /**
     * Equals THE_HORUS_HERESY_OLD without its bracketed prefix, so an exact match on one never
     * matches the other.
     */
    const val THE_HORUS_HERESY = "Horus Heresy (2022)"
    const val THE_HORUS_HERESY_3RD = "Horus Heresy 3rd Edition"

    // Age of Sigmar variants
    const val AGE_OF_SIGMAR = "Age of Sigmar"
    const val AGE_OF_SIGMAR_4TH_EDITION = "Age of Sigmar 4.0"

    // Kill Team variants
    const val KILL_TEAM_1ST = "Warhammer 40,000: Kill Team (2018)"
    const val KILL_TEAM_2ND = "Warhammer 40,000: Kill Team (2021)"
    const val KILL_TEAM_3RD = "Warhammer 40,000: Kill Team (2024)"

    // Other game systems
    const val WARCRY = "Warhammer Age of Sigmar: Warcry"
    const val STARCRAFT = "Starcraft The Miniature Game"
    const val MIDDLE_EARTH = "Middle-Earth Strategy Battle Game"
    /**
     * Differs from MIDDLE_EARTH only by a space in place of the hyphen.
     */
    const val MIDDLE_EARTH_ALTERNATE = "Middle Earth Strategy Battle Game"
    const val MIDDLE_EARTH_WAR_OF_THE_ROHIRRIM = "Middle-Earth Strategy Battle Game v2 - War of the Rohirrim"
    const val BATTLEFLEET_GOTHIC = "Battlefleet Gothic"
    const val MORDHEIM = "Mordheim"
    const val BLOOD_BOWL = "Blood Bowl"
    const val BLOOD_BOWL_3RD_EDITION = "Blood Bowl 3rd Edition"

    const val WARHAMMER_ARMIES_PROJECT = "Warhammer Armies Project"
    const val LEGIONS_IMPERIALIS = "Horus Heresy: Legions Imperialis"
    const val THE_OLD_WORLD = "Warhammer The Old World"
    const val TRENCH_CRUSADE = "Trench Crusade"
    const val BUSHIDO = "Bushido: Risen Sun"
    const val ADEPTUS_TITANICUS = "Adeptus Titanicus 2018"
    const val DROPFLEET_COMMANDER = "Dropfleet Commander (2024)"

}
