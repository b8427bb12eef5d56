/*
 * Gives the desktop its platform hooks: a modal AWT file dialog picks a photo, links open in the
 * system browser, and dates use the default locale with a medium date and a short time.
 */
package com.selvivia.forcescore.compose.games

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.URI
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * The desktop's [GamesPlatform]: photos are picked with a file dialog, links open in the system
 * browser, dates are written in the default locale.
 */
class DesktopGamesPlatform : GamesPlatform {
    /**
     * Runs on the Swing thread. Showing the modal dialog blocks until it closes, and a null file
     * means the user cancelled.
     */
    override suspend fun pickPhoto(): GamePhotoPick? = withContext(Dispatchers.Swing) {
        val dialog = FileDialog(null as Frame?, "Add a photo", FileDialog.LOAD).apply { isVisible = true }
        val name = dialog.file ?: return@withContext GamePhotoPick.Cancelled
        val bytes = runCatching { File(dialog.directory, name).readBytes() }.getOrNull()
        // Read errors and bytes that decodeGamePhoto rejects both end as Unreadable, not as an
        // exception.
        if (bytes != null && decodeGamePhoto(bytes, 1) != null) GamePhotoPick.Picked(bytes) else GamePhotoPick.Unreadable
    }

    override fun openUrl(url: String) {
        Desktop.getDesktop().browse(URI(url))
    }

    override fun openDiscord(discordId: String?) {
        discordId?.takeIf { it.isNotBlank() }?.let { openUrl("https://discord.com/users/$it") }
    }

    override fun mapsUrl(address: String?): String? = null

    override fun formatAbsoluteDate(millis: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))
}
