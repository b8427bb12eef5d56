package com.selvivia.forcescore.appdatabase.games

/**
 * Builds a planned game dated now, keeping opponent, mission, points, address,
 * system and roster. Fields not listed are not copied.
 */
fun GameVO.asRematch(now: Long): GameVO = GameVO(
    playedAt = now,
    status = GameStatus.PLANNED.name,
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
