/*
 * Lists the tabs of an army's meta view, each with a display title.
 */
package com.selvivia.forcescore.meta.viewmodels

enum class MetaArmyTab(val title: String) {
    OVERVIEW("Overview"),
    UNITS("Units"),
    COMPETITIVE("Competitive")
}
