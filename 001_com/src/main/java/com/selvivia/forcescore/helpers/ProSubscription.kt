/*
 * Defines a Pro subscription contract whose notSubscribed is always derived as the negation of the
 * mutable subscribed flag.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.GameSystem

interface ProSubscription {
    var subscribed : Boolean
    val notSubscribed: Boolean
        get() = !subscribed
    fun limitedGameSystem(gameSystem: GameSystem): Boolean
    fun canLoadGameSystem(gameSystem: GameSystem): Boolean
    fun refresh()
}
