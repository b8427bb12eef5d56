package com.selvivia.forcescore.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

/**
 * The desktop start: creates the program's classes once, then opens one window that lists the
 * sections of the app and shows each job's screen.
 */
fun main() {
    val app = DesktopApp()
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Forces",
            state = rememberWindowState(width = 1200.dp, height = 800.dp),
        ) {
            DesktopAppContent(app)
        }
    }
}
