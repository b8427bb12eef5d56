/*
 * Names the trivia categories, and stored settings resolve to them by exact name.
 */
package com.selvivia.forcescore.helpers

enum class UselessKnowledgeType {
    all,
    allWarhammer,
    middleEarth,
    theOldWorld,
    waos,
    w40k,
    w30k,
    bb,
    trenchCrusade,
    w40k11e,
}
