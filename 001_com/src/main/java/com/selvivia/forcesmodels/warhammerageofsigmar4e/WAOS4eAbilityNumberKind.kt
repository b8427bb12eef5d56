/*
 * Lists the kinds of number an ability can carry, each with a display label.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

enum class WAOS4eAbilityNumberKind(val label: String) {
    casting("Casting Value"),
    chanting("Chanting Value"),
    command("Command Points")
}
