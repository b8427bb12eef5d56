/*
 * Produces a random roster name by joining one prefix and one suffix, each drawn independently and
 * uniformly from a fixed word list with Kotlin's default random source. No state is kept between
 * calls, so names can repeat and a run cannot be reproduced.
 */
package com.selvivia.forcescore.utils

object RosterNameGenerator {
    /**
     * Holds 84 prefixes. Some, like "Strike Force", are two words, so a generated name can hold
     * three words.
     */
    private val prefixes = listOf(
        "Strike Force", "Battle Group", "Crusade", "War Host", "Legion",
        "Chapter", "Company", "Task Force", "Detachment", "Cohort",
        "Warband", "Maniple", "Squadron", "Regiment", "Battlefleet",
        "Armada", "Phalanx", "Spearhead", "Vanguard", "Rearguard",
        "Brotherhood", "Order", "Sect", "Cabal", "Coven",
        "Cult", "Host", "Horde", "Swarm", "Pack",
        "Pride", "Murder", "Flock", "Choir", "Conclave",
        "Council", "Tribunal", "Synod", "Contingent", "Division",
        "Brigade", "Battalion", "Platoon", "Patrol", "Garrison",
        "Bastion", "Citadel", "Fortress", "Stronghold", "Outpost",
        "Watch", "Guard", "Sentinels", "Watchers", "Keepers",
        "Bearers", "Wielders", "Bringers", "Harbingers", "Heralds",
        "Champions", "Exemplars", "Paragons", "Elite", "Veterans",
        "Blades", "Axes", "Hammers", "Spears", "Shields",
        "Wings", "Talons", "Claws", "Fangs", "Jaws",
        "Eyes", "Sons", "Daughters", "Children", "Scions",
        "Disciples", "Acolytes", "Initiates", "Adepts"
    )
    
    /**
     * Holds 136 suffixes, giving 84 × 136 = 11424 possible prefix–suffix pairs.
     */
    private val suffixes = listOf(
        "Alpha", "Beta", "Gamma", "Delta", "Epsilon",
        "Omega", "Prime", "Ultima", "Primus", "Secundus",
        "Tertius", "Victorius", "Invictus", "Eternus", "Magnus",
        "Ferrum", "Ignis", "Tempest", "Storm", "Thunder",
        "Lightning", "Shadow", "Phantom", "Wraith", "Crimson",
        "Azure", "Obsidian", "Steel", "Iron", "Blood",
        "Vengeance", "Wrath", "Fury", "Rage", "Honor",
        "Glory", "Valor", "Courage", "Victory", "Triumph",
        "Dawn", "Dusk", "Twilight", "Midnight", "Eclipse",
        "Void", "Abyss", "Darkness", "Light", "Flame",
        "Inferno", "Blaze", "Pyre", "Ember", "Ash",
        "Cinder", "Frost", "Ice", "Winter", "Death",
        "Doom", "Ruin", "Damnation", "Perdition", "Oblivion",
        "Annihilation", "Destruction", "Carnage", "Slaughter", "War",
        "Battle", "Conflict", "Strife", "Chaos", "Order",
        "Justice", "Judgement", "Retribution", "Salvation", "Redemption",
        "Sacrifice", "Martyrdom", "Faith", "Devotion", "Zeal",
        "Piety", "Sanctus", "Divinus", "Mortis", "Bellum",
        "Rex", "Imperius", "Dominus", "Terminus", "Extremis",
        "Maximus", "Minoris", "Majoris", "Superior", "Inferior",
        "Ascendant", "Descendant", "Rising", "Falling", "Eternal",
        "Undying", "Immortal", "Unforgiven", "Unbroken", "Unyielding",
        "Relentless", "Unstoppable", "Indomitable", "Resilient", "Defiant",
        "Resolute", "Adamant", "Stalwart", "Vigilant", "Guardian",
        "Sentinel", "Warden", "Protector", "Defender", "Avenger",
        "Redeemer", "Liberator", "Savior", "Conqueror", "Vanquisher",
        "Destroyer", "Slayer", "Hunter", "Seeker", "Finder",
        "Bearer"
    )

    fun generateRandomName(): String {
        // List.random() throws NoSuchElementException on an empty list, so each list must keep at
        // least one word.
        val prefix = prefixes.random()
        val suffix = suffixes.random()
        // For example, "Strike Force" and "Alpha" give "Strike Force Alpha".
        return "$prefix $suffix"
    }
}
