package com.selvivia.forcescore.appdatabase.games

/**
 * Builds a planned, non-friendly game dated now, keeping opponent, mission, points, address,
 * system and roster. Fields not listed are not copied.
 */
fun GameVO.asRematch(now: Long): GameVO = GameVO(
    gameDate = now,
    status = GameStatus.PLANNED.name,
    friendly = false,
    opponentName = opponentName,
    opponentFaction = opponentFaction,
    opponentContactId = opponentContactId,
    opponentDiscordId = opponentDiscordId,
    missionName = missionName,
    pointsLimit = pointsLimit,
    address = address,
    detailsSchemaVersion = detailsSchemaVersion,
    gameSystem = gameSystem,
    rosterFilePath = rosterFilePath,
    rosterFileName = rosterFileName,
)
