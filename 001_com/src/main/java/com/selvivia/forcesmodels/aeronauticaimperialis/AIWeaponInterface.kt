/*
 * Read-only view of a weapon: identity, points, count and its stat strings.
 */
package com.selvivia.forcesmodels.aeronauticaimperialis

interface AIWeaponInterface {
    val id : String
    val name : String
    val points : Int

    val count : Int
    val fireArc : String
    val FPR : String
    val damage : String
    val ammo : String
    val special : String
}
