package com.selvivia.forcesmodels

/**
 * Support level of a game system, used for both the reading and the
 * composing side of [GameSystemSupport].
 */
enum class GameSystemStatus {
    /**
     * Declared from least to most support, so ordinal and compareTo rank statuses by support
     * level.
     */
    unsupported,
    experimental,
    incomplete,
    complete;

    fun title(): String = when (this) {
        unsupported -> "Unsupported"
        experimental -> "Experimental"
        incomplete -> "Incomplete"
        // Complete has an empty title.
        complete -> ""
    }
}
