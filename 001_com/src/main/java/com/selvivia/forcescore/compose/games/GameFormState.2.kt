package com.selvivia.forcescore.compose.games

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

import com.selvivia.forcescore.appdatabase.games.GameVO

/**
 * A null game is saved as an empty list. GameVOSaver always saves 27 entries, so an empty list can
 * only mean null.
 */
val NullableGameVOSaver: Saver<GameVO?, Any> = Saver(
    save = { g -> if (g == null) emptyList<Any?>() else GameVOSaver.run { save(g) } },
    restore = { saved ->
        val list = saved as List<*>
        if (list.isEmpty()) null else GameVOSaver.restore(list)
    }
)

/**
 * Restore reads each field by its position in this list, so save and restore must keep the same
 * order. A new field goes at the end, under the next index. A shifted index fails the casts with
 * ClassCastException.
 */
val GameVOSaver: Saver<GameVO, Any> = listSaver(
    save = { g ->
        listOf<Any?>(
            g.id, g.rosterFilePath, g.rosterFileName, g.gameSystem, g.createdAt, g.playedAt,
            g.status, g.played, g.outcome, g.myScore, g.opponentScore, g.opponentName,
            g.opponentFaction, g.opponentForceDisposition, g.opponentContactId, g.opponentDiscordId,
            g.missionName, g.pointsLimit, g.address, g.notes,
            g.detailsJson, g.detailsSchemaVersion, g.myForceDisposition,
            g.reportId, g.reportedAt, g.reportStatus, g.myName
        )
    },
    restore = { v ->
        GameVO(
            id = v[0] as Long, rosterFilePath = v[1] as String?, rosterFileName = v[2] as String?,
            gameSystem = v[3] as String?, createdAt = v[4] as Long, playedAt = v[5] as Long?,
            status = v[6] as String, played = v[7] as Boolean, outcome = v[8] as String,
            myScore = v[9] as Int?, opponentScore = v[10] as Int?, opponentName = v[11] as String?,
            opponentFaction = v[12] as String?, opponentForceDisposition = v[13] as String?,
            myForceDisposition = v[22] as String?, myName = v[26] as String?,
            opponentContactId = v[14] as String?, opponentDiscordId = v[15] as String?,
            missionName = v[16] as String?, pointsLimit = v[17] as Int?,
            address = v[18] as String?, notes = v[19] as String?,
            detailsJson = v[20] as String?, detailsSchemaVersion = v[21] as Int,
            reportId = v[23] as String?, reportedAt = v[24] as Long?, reportStatus = v[25] as String
        )
    }
)
