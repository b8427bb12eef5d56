package com.selvivia.forcescore.compose.games

import com.selvivia.forcescore.appdatabase.gameplans.GamePlanStaleness
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanSummary

/**
 * Bundle of action callbacks for the game details screen.
 */
data class GameDetailsActions(
    val onEdit: () -> Unit,
    val onEditNotes: () -> Unit,
    val onSetTag: (String) -> Unit,
    val onSaveNotes: ((String) -> Unit)? = null,
    val onOpenRoster: (() -> Unit)? = null,
    val onOpenDataSettings: (() -> Unit)? = null,
    val onViewPlan: (GamePlanSummary) -> Unit,
    val onGeneratePlan: () -> Unit,
    val onDeletePlan: ((Long) -> Unit)? = null,
    val onAddPhoto: (ByteArray) -> Unit,
    /** Updates the tag list of one game photo. */
    val onSetPhotoTags: ((photoId: Long, tags: List<String>) -> Unit)? = null,
    val onPhotoTagsLocked: (() -> Unit)? = null,
    val onReportEvent: ((String) -> Unit)? = null,
    val onPhotoSaved: ((String) -> Unit)? = null,
    val onDeletePhoto: ((Long) -> Unit)? = null,
    val onOpenScoreTracker: () -> Unit,
    val planStaleness: suspend (GamePlanSummary) -> GamePlanStaleness,
)
