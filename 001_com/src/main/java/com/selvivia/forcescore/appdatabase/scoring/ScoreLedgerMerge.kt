package com.selvivia.forcescore.appdatabase.scoring

/**
 * Pure last-write-wins reconciliation of two ledger snapshots: each [ScoreEventVO] carries an
 * immutable [ScoreEventVO.id] and mutable audit-column metadata ([ScoreEventVO.updatedAt] +
 * [ScoreEventVO.deletedAt]), so when the same logical event shows up more than once the entry that
 * was written most recently wins and the others are dropped. Tombstones are ordinary rows here: a
 * tombstone that is the newest version of an event is what the merged ledger keeps for it.
 */
object ScoreLedgerMerge {

    /**
     * Merge [local] and [remote] by [ScoreEventVO.id], keeping the version with the larger
     * [ScoreEventVO.updatedAt] (ties favour the deleted row first, then the earlier one, i.e. local).
     * The result is ordered by timestamp (then id).
     */
    fun merge(local: List<ScoreEventVO>, remote: List<ScoreEventVO>): List<ScoreEventVO> =
        (local + remote)
            .groupBy { it.id }
            .map { (_, versions) -> versions.reduce(::newer) }
            .sortedWith(compareBy({ it.timestamp }, { it.id }))

    /**
     * reduce passes versions in local-then-remote order, so a tie keeps local unless only remote
     * is tombstoned. Example: local updatedAt 5 live, remote 5 deleted gives remote; both deleted
     * at 5 gives local.
     */
    private fun newer(a: ScoreEventVO, b: ScoreEventVO): ScoreEventVO = when {
        a.updatedAt > b.updatedAt -> a
        b.updatedAt > a.updatedAt -> b
        a.deletedAt != null -> a // same stamp: a tombstone survives (delete wins a tie)
        b.deletedAt != null -> b
        else -> a
    }
}
