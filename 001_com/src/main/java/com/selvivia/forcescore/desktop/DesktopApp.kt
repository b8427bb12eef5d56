package com.selvivia.forcescore.desktop

import com.selvivia.forcescore.helpers.DesktopProSubscription

/**
 * The program's classes, created once at the start and handed to the screens: settings, the
 * databases from their builders, the Pro subscription state, repositories and view models.
 */
class DesktopApp {
    val proSubscription = DesktopProSubscription()
}
