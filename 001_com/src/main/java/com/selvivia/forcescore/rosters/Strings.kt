package com.selvivia.forcescore.rosters

/**
 * Menu labels of the synced roster row.
 */
object Strings {
    object Rosters {
        const val ROSTER_DETAIL_AI_STATS = "AI Summary"
        const val ROSTER_DETAIL_EDIT_LIST = "Edit"
        const val ROSTER_DETAIL_VIEW_INFO = "Info"
        const val ROSTER_DETAIL_AI_SECTION = "AI"
        const val ROSTER_DETAIL_SHARE_IMAGE = "Share File\u2026"
        const val ROSTER_DETAIL_EXPORT_TEXT = "Export Roster\u2026"
        const val OPEN_IN_LIST_FORGE = "Open in ListForge"
        const val SHARE_PUBLISH_PUBLISH = "Publish"
        const val SHARE_PUBLISH_COPY_LINK = "Copy Link"
        const val SHARE_PUBLISH_UNPUBLISH = "Unpublish"
        const val ROSTER_DETAIL_DELETE_LIST = "Delete"
    }

    object Games {
        const val GAMEPLAN_GENERATE_BUTTON = "Generate Game Plan"
    }

    object Notes {
        const val ROSTER_EDIT_NOTES_MENU = "Edit Notes"
    }
}
