/*
 * Turns a role label into a ForcesIcon through a single when expression that matches the whole
 * string exactly. Any label not listed gives null, so callers must handle a missing icon. Many
 * labels share an icon: "Monster", "Hero" and "Fighter" all give warcryGeneric, and "Monsters" and
 * "Chaotic Beasts" both give warcryMonstersChaoticBeasts. So the mapping cannot be inverted to
 * recover a label from an icon. The object holds no state, and nothing has to be called before
 * iconForRole.
 */
package com.selvivia.forcescore.utils

/**
 * Declared as an internal object, so only code in the same module can reach this single shared
 * instance, and only through the BattlefieldRoleIconProvider contract.
 */
internal object WarcryIconProvider : BattlefieldRoleIconProvider {
    /**
     * Matching uses plain String equality with no trimming or case folding, so "leader" or "
     * Leader" falls through to null, and apostrophes must be the same character as in the
     * literals. Labels that differ by one letter can give different icons: "Monster" gives
     * warcryGeneric while "Monsters" gives warcryMonstersChaoticBeasts. Kotlin tries the branches
     * from top to bottom, so if a label were ever listed twice, only the first branch would be
     * used. The alliance names "Order", "Chaos", "Death" and "Destruction" give their alliance
     * icons. To add a label, add a branch above else; otherwise it keeps returning null.
     */
    override fun iconForRole(battlefieldRole: String): ForcesIcon? = when (battlefieldRole) {
        "Gnarlspirit Pack" -> ForcesIcon.warcryGnarlspiritPack
        "Leader" -> ForcesIcon.warcryLeader
        "Minion" -> ForcesIcon.warcryMinion
        "Mystic" -> ForcesIcon.warcryMystic
        "Tzeentch Arcanites" -> ForcesIcon.warcryTzeentchArcanites
        "Jade Obelisk" -> ForcesIcon.warcryJadeObelisk
        "Berserker" -> ForcesIcon.warcryBerserker
        "Priest" -> ForcesIcon.warcryPriest
        "Skaven" -> ForcesIcon.warcrySkaven
        "The Unmade" -> ForcesIcon.warcryTheUnmade
        "Chaos Legionnaires" -> ForcesIcon.warcryChaosLegionnaires
        "Sentience" -> ForcesIcon.warcrySentience
        "Thrall" -> ForcesIcon.warcryThrall
        "Kainan's Reapers" -> ForcesIcon.warcryKainansReavers
        "Kruleboyz" -> ForcesIcon.warcryKruleboyz
        "Godsworn Hunt" -> ForcesIcon.warcryGodswornHunt
        "Bladeborn Fighters" -> ForcesIcon.warcryBladeborn
        "Warrior" -> ForcesIcon.warcryWarrior
        "Frenzied" -> ForcesIcon.warcryFrenzied
        "Monster" -> ForcesIcon.warcryGeneric
        "Hero" -> ForcesIcon.warcryGeneric
        "Fighter" -> ForcesIcon.warcryGeneric
        "Askurgan Trueblades" -> ForcesIcon.warcryAskurganTrueblades
        "Slaanesh Daemons" -> ForcesIcon.warcrySlaaneshDaemons
        "Flesh-eater Courts" -> ForcesIcon.warcryFleshEaterCourts
        "Ferocious" -> ForcesIcon.warcryFerocious
        "Da Kunnin' Krew" -> ForcesIcon.warcryDaKunninKrew
        "Khorne Daemons" -> ForcesIcon.warcryKhorneDaemons
        "Icon Bearer" -> ForcesIcon.warcryIconBearer
        "Destroyer" -> ForcesIcon.warcryDestroyer
        "Horns of Hashut" -> ForcesIcon.warcryHornsOfHashut
        "Monsters" -> ForcesIcon.warcryMonstersChaoticBeasts
        "Ironjawz" -> ForcesIcon.warcryIronjawz
        "Destruction" -> ForcesIcon.warcryAllianceDestruction
        "Fly" -> ForcesIcon.warcryFly
        "Ally" -> ForcesIcon.warcryAlly
        "Agile" -> ForcesIcon.warcryAgile
        "Beast" -> ForcesIcon.warcryBeast
        "Brute" -> ForcesIcon.warcryBrute
        "Chaos" -> ForcesIcon.warcryAllianceChaos
        "Death" -> ForcesIcon.warcryAllianceDeath
        "Elite" -> ForcesIcon.warcryElite
        "Mount" -> ForcesIcon.warcryMount
        "Order" -> ForcesIcon.warcryAllianceOrder
        "Scout" -> ForcesIcon.warcryScout
        "Grinkrak's Looncourt" -> ForcesIcon.warcryGrinkraksLooncourt
        "Starblood Stalkers" -> ForcesIcon.warcryStarbloodStalkers
        "Trapper" -> ForcesIcon.warcryTrapper
        "Khorne Bloodbound" -> ForcesIcon.warcryKhorneBloodbound
        "Gargantuan" -> ForcesIcon.warcryGargantuan
        "Corvus Cabal" -> ForcesIcon.warcryCorvusCabal
        "Ogor Mawtribes" -> ForcesIcon.warcryOgorMawtribes
        "Terrifying" -> ForcesIcon.warcryTerrifying
        "Beasts of Chaos" -> ForcesIcon.warcryBeastsOfChaos
        "Ossiarch Bonereapers" -> ForcesIcon.warcryOssiarchBonereapers
        "Slaves to Darkness" -> ForcesIcon.warcrySlavesToDarkness
        "Gloomspite Gitz" -> ForcesIcon.warcryGloomspiteGitz
        "Tzeentch Daemons" -> ForcesIcon.warcryTzeentchDaemons
        "Chaotic Beasts" -> ForcesIcon.warcryMonstersChaoticBeasts
        "Cypher Lords" -> ForcesIcon.warcryCypherLords
        "Iron Golems" -> ForcesIcon.warcryIronGolems
        "Bonesplitterz" -> ForcesIcon.warcryBonesplitterz
        "Sylvaneth" -> ForcesIcon.warcrySylvaneth
        "Nighthaunt" -> ForcesIcon.warcryNighthaunt
        "Seraphon" -> ForcesIcon.warcrySeraphon
        "Daughters of Khaine" -> ForcesIcon.warcryDaughtersOfKhaine
        "Champion" -> ForcesIcon.warcryChampion
        "Grashnak's Despoilers" -> ForcesIcon.warcryGrashnakDespoilers
        "Cities of Sigmar" -> ForcesIcon.warcryCitiesOfSigmar
        "Zarbag's Gitz" -> ForcesIcon.warcryZarbagsGitz
        "Nurgle Daemons" -> ForcesIcon.warcryNurgleDaemons
        "Darkoath Savagers" -> ForcesIcon.warcryDarkoathSavagers
        "Soulblight Gravelords" -> ForcesIcon.warcrySoulblightGravelords
        "Bulwark" -> ForcesIcon.warcryBulwark
        "Lumineth Realmlords" -> ForcesIcon.warcryLuminethRealmlords

        else -> null
    }
}
