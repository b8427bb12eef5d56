package com.selvivia.forcescore.appdatabase.games

/** Identifies which system's mission data is missing. */
enum class MissionDataWarning {
    /**
     * Returned by MissionPackNeed.warningFor when that system's data is absent.
     */
    W40k11eMissionPack,
    AoS4eBattlePack,
}
