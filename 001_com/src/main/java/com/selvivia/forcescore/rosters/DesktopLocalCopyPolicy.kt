package com.selvivia.forcescore.rosters

import java.io.File
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * Desktop policy: asks the user whether the original file goes once the roster is in the account.
 */
internal class DesktopLocalCopyPolicy : ElevationLocalCopyPolicy {
    override suspend fun resolve(sourceFile: File): LocalCopyDisposition = withContext(Dispatchers.Swing) {
        val answer = JOptionPane.showConfirmDialog(
            null,
            "\"${sourceFile.name}\" is now saved to your Forces account. Delete the local copy?",
            "Local copy",
            JOptionPane.YES_NO_OPTION,
        )
        if (answer == JOptionPane.YES_OPTION) LocalCopyDisposition.DELETE else LocalCopyDisposition.KEEP
    }
}
