/*
 * Lists three mission CSV categories: deployment maps, primary missions and secondary missions.
 */
package com.selvivia.forcesmodels.missions

enum class MissionCsvType {
    DEPLOYMENT_MAPS,
    PRIMARY_MISSIONS,
    SECONDARY_MISSIONS,
}
