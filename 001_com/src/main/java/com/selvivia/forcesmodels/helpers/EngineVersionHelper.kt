/*
 * Holds a hard-coded release history as a list of version records, each with a version string, a
 * release date, shared change notes and optional iOS, Android and desktop notes. Callers go
 * through the companion object. releases() rebuilds the whole list on every call, and
 * latestRelease() takes its first element, so the newest entry must stay at the top of the
 * builder. Each record is made by createVersion, which forwards named arguments into the
 * EngineVersion data class. To show a record's notes, a caller passes one of its platform lists to
 * formattedNotes, which joins the shared and platform entries into dash-prefixed lines.
 */
package com.selvivia.forcesmodels.helpers

import kotlinx.datetime.LocalDate

/**
 * Has no instance state or instance members of its own. All data and functions live in the nested
 * EngineVersion type and the companion object, so callers use EngineVersionHelper.releases() and
 * EngineVersionHelper.latestRelease() without creating an instance. The class still has the
 * implicit public no-argument constructor, but an instance gives access to nothing beyond what the
 * companion already exposes.
 */
class EngineVersionHelper {
    /**
     * One release record. As a data class, its equals, hashCode, toString and copy cover all six
     * properties, so two records with the same version string but different notes are not equal.
     * The version is kept as text and is never parsed or compared here, and releaseDate is a
     * kotlinx-datetime LocalDate with no time zone. The three platform lists default to empty, so
     * a release with only shared notes needs just the first three arguments. Nothing selects a
     * platform automatically: callers decide which of iosChanges, androidChanges or desktopChanges
     * to pass to combinedChanges or formattedNotes.
     */
    data class EngineVersion(
        val version: String,
        val releaseDate: LocalDate,
        val changes: List<String>,
        val iosChanges: List<String> = emptyList(),
        val androidChanges: List<String> = emptyList(),
        val desktopChanges: List<String> = emptyList()
    ) {
        /**
         * Returns the combined change list: shared [changes] plus optional platform-specific entries.
         */
        fun combinedChanges(platformChanges: List<String> = emptyList()): List<String> {
            // The plus operator on two lists builds a new list and leaves both inputs unchanged.
            // All shared entries come first in their stored order, followed by the platform
            // entries in the order given. Duplicates are kept, so a text present in both lists
            // appears twice. For example, changes [A, B] with platformChanges [C] gives [A, B, C],
            // and the default empty argument gives just [A, B]. Any list can be passed, not only
            // this record's own platform lists, so the caller links a platform to its notes by
            // passing iosChanges, androidChanges or desktopChanges.
            return changes + platformChanges
        }

        /**
         * Formats the combined change list as a bullet-point string with "- " prefix per line.
         */
        fun formattedNotes(platformChanges: List<String> = emptyList()): String {
            // Delegates to combinedChanges so the shared-then-platform order is defined in one
            // place. Any change to how the two lists are merged affects both the list form and
            // this text form together.
            val combined = combinedChanges(platformChanges)
            // When both the shared notes and the platform argument are empty, the result is an
            // empty string rather than a lone dash or stray newline. Callers can therefore test
            // the result with isEmpty to decide whether to show a notes section at all. An empty
            // shared list combined with a non-empty platform list still reaches the join below and
            // produces bullets for the platform entries only.
            if (combined.isEmpty()) return ""
            // Each entry gets a dash and a space in front, and entries are joined by a single
            // newline with none after the last one. Tracing changes [A, B] with platformChanges
            // [C] gives "- A\n- B\n- C", which is three lines. Entry text is inserted as-is, so an
            // entry containing its own newline would continue on a line without the dash prefix.
            // Every entry in this file is a single line.
            return combined.joinToString("\n") { "- $it" }
        }
    }

    /**
     * Hosts the release data and the lookup functions so they can be called on the class name. No
     * property stores the built list, so the companion keeps no state between calls and every
     * lookup starts from a freshly built list of freshly constructed records.
     */
    companion object {
        /**
         * Returns index zero of a freshly built list, which is the record from the first add call
         * in releases. The list is never sorted by date or version, so the result depends entirely
         * on keeping the newest release at the top of the builder block. A record added at the
         * bottom would leave this returning an older one. first() throws NoSuchElementException on
         * an empty list, which cannot occur while releases adds at least one record. Each call
         * rebuilds every record just to read one, so code that needs both the latest record and
         * the history can call releases once and take first() itself.
         */
        fun latestRelease() = releases().first()

        /**
         * Builds the history with buildList, which yields a read-only List of EngineVersion,
         * newest first. The order is exactly the order of the add calls below. Release dates never
         * increase from one entry to the next, and two adjacent entries share the same date.
         * Nothing enforces this order, and nothing checks for duplicate version strings. Each call
         * constructs a new list, so a caller can keep the result without it changing later.
         * Entries pass platform named arguments only where a release has platform-specific notes;
         * the others keep the empty defaults.
         */
        fun releases() = buildList {
            // 2026.9.10
            add(createVersion(
                "2026.9.10",
                LocalDate(2026, 9, 29),
                listOf(
                    "Improved support for Warhammer 40k 11th Edition",
                    "Improved support for Horus Heresy 3rd Edition",
                )
            ))


            // 2026.9.9
            add(createVersion(
                "2026.9.9",
                LocalDate(2026, 9, 25),
                listOf(
                    "Improved support for Warhammer 40k 11th Edition",
                    "Feel No Pain abilities in Warhammer 40k are now displayed in the unit stats and unit rows",
                    "Models that come in fixed pairs, like the Veterans in a 10-model Decimus or Aquila Kill Team, can now be split so each model carries its own weapon",
                ),
                androidChanges = listOf(
                    "Improved thumbnail search handling",
                ),
                desktopChanges = listOf(
                    "The - and + buttons on steppers are now centred with every theme"
                )
            ))

            // 2026.9.8
            add(createVersion(
                "2026.9.8",
                LocalDate(2026, 9, 19),
                listOf(
                    "Improved support for Warhammer 40k 11th Edition",
                    "Improved support for Age of Sigmar 4th Edition",
                )
            ))

            // 2026.9.7
            add(createVersion(
                "2026.9.7",
                LocalDate(2026, 9, 16),
                listOf(
                    "Improved support for Warhammer 40k 11th Edition",
                    "Improved look & feel of Research's filters screen, added an enhanced filters bar with an option to filter out legends units (for appropriate game systems)",
                    "Improved Starcraft support",
                    "Themes can now be customized with pre-defined color swatches, various themes have been combined into a single theme with customizable swatches. The Starcraft theme has a Terran, Protoss and Zerg swatch to switch between",
                    "Improved the Warhammer 40k theme to better align with 11th edition styling"
                ),
                iosChanges = listOf(
                    "The Lock Screen and Dynamic Island card now shows each side's Command Points for Warhammer 40k 11th edition and Age of Sigmar 4th edition"
                ),
                androidChanges = listOf(
                    "New: Live Updates — a game in progress sits on your lock screen and at the top of the notification shade"
                )
            ))

            // 2026.9.6
            add(createVersion(
                "2026.9.6",
                LocalDate(2026, 9, 13),
                listOf(
                    "Warhammer 40k 11th edition secondary missions now respect Fixed vs Tactical rules",
                    "Added a manual Command Points counter to the score tracker for Warhammer 40k 11th edition and Age of Sigmar 4th edition — track and adjust each player's CP as you play",
                    "The score tracker now answers with haptic feedback — one tap when points go on the board, another when they come back off, so you can score without watching the screen",
                    "Improved support for Warhammer 40k 11th Edition"
                )
            ))

            // 2026.9.5
            add(createVersion(
                "2026.9.5",
                LocalDate(2026, 9, 8),
                listOf(
                    "Experimental support for Blood Bowl Third Season",
                    "Experimental support for Bushido: Risen Sun",
                    "Experimental support for Dropfleet Commander",
                    "Experimental support for Warhammer 40k 2nd Edition",
                    "Improved support for Mordheim",
                    "Under the hood improvements to usage reporting"
                )
            ))

            // 2026.9.4
            add(createVersion(
                "2026.9.4",
                LocalDate(2026, 9, 5),
                listOf(
                    "New Games tab — plan and log the games you play: opponent, mission, venue and result, a round-by-round score tracker, photos and a game plan for each game, with your win/loss record on My Stats",
                    "Downgrade an installed repository from the Add Repository screen — pick from its recent releases, or its recent commits for repositories that track a branch (such as Warhammer 40,000 11th Edition)",
                    "Points now refresh from the installed catalogue whenever you open a roster for editing, so a repository update reprices every unit instead of only newly added ones",
                    "Improved character attachment logic for Warhammer 40k 11th Edition",
                    "Under the hood tweaks and optimizations to improve speed of loading and saving rosters"
                ),
                androidChanges = listOf(
                    "Failed roster saves now show an error and keep the editor open so you can retry"
                )
            ))

            // 2026.9.3
            add(createVersion(
                "2026.9.3",
                LocalDate(2026, 9, 3),
                listOf(
                    "New Badge Style theme setting (Forces Pro) — choose how faction and game system badges are drawn everywhere they appear",
                    "Rosters now report an unfilled mandatory group at any depth, not just at the top level",
                    "Fixed unit costs inside a Crusade Force for units priced by their force, such as Black Templars' Emperor's Champion (Anointed)",
                    "Fixed Warcry unit names not updating when swapping weapons in Blades of Khorne and Skaven catalogues",
                    "Save to my Forces account on Create New Roster now stays visible when signed out, with a prompt to sign in",
                    "Tapping a detachment in Meta army details now takes you to the Units tab, filtered to it",
                    "Unit thumbnail now shows in the edit selection header"
                ),
                iosChanges = listOf(
                    "The Add button on force configurations follows your theme colour instead of always being green",
                    "Swiping to remove a roster now asks before deleting it",
                    "Improved haptic feedback",
                    "Fixed hard-to-read muted text across the Games screens"
                ),
                androidChanges = listOf(
                    "Fixed a crash when tapping Pro-locked content inside the roster editor's unit preview"
                ),
                desktopChanges = listOf(
                    "Fixed a crash on Google sign-in",
                    "Forces Pro now stays in sync with your signed-in account",
                    "Opening a window no longer flashes white before the app's theme appears"
                )
            ))

            // 2026.9.2
            add(createVersion(
                "2026.9.2",
                LocalDate(2026, 9, 1),
                listOf(
                    "Improved how list building errors are displayed in waregear selection of units"
                )
            ))

            // 2026.9.1
            add(createVersion(
                "2026.9.1",
                LocalDate(2026, 8, 30),
                listOf(
                    "Compose now supports showing warnings and information items along with errors generated during list building",
                    "Improved Age of Sigmar 4th Edition support",
                    "Improved the logic for detecting repository updates"
                )
            ))

            // 2026.9.0
            add(createVersion(
                "2026.9.0",
                LocalDate(2026, 8, 23),
                listOf(
                    "Meta Overview is now free for everyone — see army stats, top factions, and trending units for any game system without Forces Pro",
                    "Added a Synergies tab to the Meta screen — see the strongest unit pairings and common list archetypes for any faction, with a breakdown of how the data is calculated",
                    "Added a World Map tab to the Meta screen (free for everyone) — see reported army counts and top factions by country, tap a country for details",
                    "Improved Battlefleet Gothic support",
                    "Fixed Age of Sigmar 4th Edition prayers not showing their Chanting Value",
                    "Game Plan now factors in each weapon's range, strength, AP, damage and abilities, not just its name, for more grounded tactical advice",
                    "The Enemy Army field on the Game Plan screen is bigger and multi-line, so you can add detail (units, playstyle) even after picking a quick-select faction",
                    "Added experimental Import from Text — paste an army list exported from the official Warhammer 40,000 app, the official Age of Sigmar app, NewRecruit or ListForge, pick the game system and faction, and Forces rebuilds it as an editable roster (Age of Sigmar regiments and Battle Formations included)"
                ),
                desktopChanges = listOf(
                    "Added a Selection Tree panel to the unit detail screen — toggle it open to see a unit's full selection breakdown alongside its stats, with hover tooltips for cost, rules, and stat-line detail"
                )
            ))

            // 2026.8.4
            add(createVersion(
                "2026.8.4",
                LocalDate(2026, 8, 20),
                listOf(
                    "Improved support for Adeptus Titanicus rosters",
                    "Adeptus Titanicus now tracks the updated community data repository for more accurate roster building",
                    "Improved support for Middle-earth Strategy Battle Game rosters",
                    "Game Plan no longer requires enabling \"Experimental AI Features\" — it's available to all Forces Pro subscribers, matching Roster/Unit AI Summary",
                    "Game Plans can now be exported as a print-friendly PDF, with the mission, deployment map and every section of the plan — including unit roles, synergies and key stratagems, which the old text share left out",
                    "Roster AI Summaries and Unit AI Analyses can now be exported as a print-friendly PDF too, with the army's faction and points in the header",
                    "Exporting a roster now offers a PDF as well as text — the same Tournament, Standard and Full detail levels, formatted for printing",
                    "Fixed Game Plans losing whole sections: the turn-by-turn plan was being parsed into the notes at the bottom, and the scoring and counterplay sections could fall back to generic placeholder text"
                ),
                desktopChanges = listOf(
                    "Added light/dark mode support, following your system appearance",
                    "Fixed Game Plan generation occasionally failing with \"the server prematurely closed the connection\" by switching to the same asynchronous request flow already used on iOS and Android"
                )
            ))

            // 2026.8.3
            add(createVersion(
                "2026.8.3",
                LocalDate(2026, 8, 17),
                listOf(
                    "Fixed Adeptus Custodes units with tiered unit pricing (e.g. Allarus Custodians) not applying their full cost table, leaving them priced at their base cost regardless of unit size",
                    "Fixed units that cost more for each additional copy in your army (e.g. Custodian Wardens, Fire Dragons, Bloodthirster) not applying that surcharge — affected units across nearly every 40k faction",
                    "Fixed points surcharges that depend on which faction's book you are building from (e.g. the Blood Angels surcharge on Space Marines units, and Agents of the Imperium units taken as allies) never being applied",
                    "Various improvements to the Meta screen"
                )
            ))

            // 2026.8.2
            add(createVersion(
                "2026.8.2",
                LocalDate(2026, 8, 15),
                listOf(
                    "Fixed an urgent issue with the latest Warhammer 40k 11th Edition data — after the 15 August data update, most factions lost their Battleline and Infantry units from the Add Unit list (Boyz, Intercessor Squad, Termagants, Necron Warriors, Strike Team and many more). Every affected unit is available again; no changes to your saved rosters were needed"
                )
            ))

            // 2026.8.1
            add(createVersion(
                "2026.8.1",
                LocalDate(2026, 8, 11),
                listOf(
                    "Added a notification bell to installed repositories — subscribe to get a push notification when a game system's data files are updated (Forces Pro)",
                    "Synced rosters can now be grouped into folders by game system — turn on \"Group synced rosters by game system\" in Display Settings"
                )
            ))

            // This record sets shared and desktop notes only, so its iOS and Android lists fall
            // back to empty. Calling formattedNotes(androidChanges) on it gives just the eight
            // shared bullets, while formattedNotes(desktopChanges) adds the two desktop entries
            // after them, for ten lines. Its position between its neighbouring add calls is what
            // places it in the history, because the built list keeps insertion order and is never
            // re-sorted.
            add(createVersion(
                "2026.8.0",
                LocalDate(2026, 8, 7),
                listOf(
                    "Added a detachment breakdown to the faction Meta screen — see which detachments players are fielding and how popular each one is over the last 90 days, then tap one to filter the unit statistics to just those armies",
                    "Added a unit details screen to Meta — tap any unit to see how often it is taken, what it is most often fielded alongside, and its common wargear",
                    "Added a time range to the faction Meta screen — view unit statistics over the last 90 days, the last year, or all time, with older editions defaulting to all time",
                    "Fixed multiple detachments in Warhammer 40k 11th Edition only reporting the first one to the meta dataset",
                    "Fixed Meta reports ignoring the requested date range and always returning all-time statistics",
                    "Extended keyword highlighting & Wahapedia rules links to Warhammer 40k 11th Edition (previously 10th Edition only)",
                    "Fixed various issues with Warhammer 40k 11th edition unit handling - particularly around units containing models with different invulnerable saves",
                    "Added an Account screen in Settings — sign in with Google to carry your Forces Pro subscription across your devices"
                ),
                desktopChanges = listOf(
                    "Added keyword highlighting & Wahapedia rules links to unit ability/rule text (Forces Pro)",
                    "Added a Web Search menu to unit context menus — search Wahapedia, Google, Google Images, games-workshop.com, or X Planet Games directly from the roster list, Play mode, or unit detail view"
                )
            ))

            // 2026.7.2
            add(createVersion(
                "2026.7.2",
                LocalDate(2026, 7, 6),
                listOf(
                    "Improved support for importing and editing lists composed in ListForge",
                    "Added experimental support for Warhammer 40k 11th Edition",
                    "Added stratagems for Warhammer 40k 11th Edition",
                    "Promoted AI summaries of rosters, optimize repositories out of experimental settings",
                    "Added AI game plan generation for Warhammer 40k 11th Edition (turn on in experimental settings)",
                    "Expanded Mathhammer for Warhammer 40k 11th Edition: weapon keywords (Sustained Hits, Lethal Hits, Devastating Wounds, Anti-X, Rapid Fire, Melta, Blast, Torrent, Twin-linked, Ignores Cover, Heavy) are now auto-detected per weapon, with manual controls for within half range, attacker remained stationary, target model count and Feel No Pain",
                    "Added a World Cup theme category with national flag themes (Canada, USA, Mexico, Brazil, Morocco, South Korea, Switzerland, Australia, Germany, Netherlands, Egypt, Spain, France, and more) — several with their own dynamic backgrounds (drifting maple leaves, fields of stars, flag crosses, cherry blossoms, and suns)",
                    "Fixed bug when exporting Age of Sigmar 4th edition rosters to text"
                )
            ))

            // 2026.6.2
            add(createVersion(
                "2026.6.2",
                LocalDate(2026, 6, 14),
                listOf(
                    "Added experimental support for attached Characters in Warhammer 40k 10th Edition"
                )
            ))

            // 2026.6.1
            add(createVersion(
                "2026.6.1",
                LocalDate(2026, 6, 9),
                listOf(
                    "Improved support for Warhammer 40k 10th Edition"
                )
            ))

            // 2026.6.0
            add(createVersion(
                "2026.6.0",
                LocalDate(2026, 6, 1),
                listOf(
                    "Added experimental support for Warhammer 40k 4th Edition",
                    "Added experimental support for Mordheim"
                )
            ))

            // 2026.5.6
            add(createVersion(
                "2026.5.6",
                LocalDate(2026, 5, 21),
                listOf(
                    "Improved Warhammer 40k 10th edition support"
                )
            ))

            // 2026.5.5
            add(createVersion(
                "2026.5.5",
                LocalDate(2026, 5, 16),
                listOf(
                    "Added experimental support for Trench Crusade and StarCraft: Tabletop Miniatures Game",
                    "Added a Trench Crusade and Starcraft theme",
                    "Added the option to only show Trench Crusade 'Useless Knowledge'",
                    "Various theme tweaks",
                    "Improved the Horus Heresy 3rd Edition support"
                )
            ))

            // 2026.5.4
            add(createVersion(
                "2026.5.4",
                LocalDate(2026, 5, 10),
                listOf(
                    "Cleaned up unit edit layout — removed redundant section headers above weapon and wargear options in many units across all supported game systems",
                    "Improved Crusade roster support in Warhammer 40k 10th edition — weapon-modification options now respect catalogue stacking rules",
                    "Fixed a crash when downloading some game system repositories"
                )
            ))

            // 2026.5.3
            add(createVersion(
                "2026.5.3",
                LocalDate(2026, 5, 10),
                listOf(
                    "Added Solarpunk theme",
                    "Improved support for Orks, Space Marine, Necron & Chaos Space Marine catalogues in Warhammer 40k 10th edition",
                    "Added ability to generate force and unit notes with AI (Forces Pro)",
                    "Improved repository download logic"
                )
            ))

            // 2026.5.2
            add(createVersion(
                "2026.5.2",
                LocalDate(2026, 5, 4),
                listOf(
                    "Warhammer 40K 10th edition roster composed in Forces were always showing the ability text of the first ability of a unit, this has been resolved",
                    "Improved Imperial Knights support for Warhammer 40k 10th edition"
                )
            ))

            // 2026.5.1
            add(createVersion(
                "2026.5.1",
                LocalDate(2026, 5, 3),
                listOf(
                    "Added experimental setting to allow users to pick popular forks of repositories (ie. ListForge's fork of the Warhammer 40k 10th edition repository)",
                    "Added the unit name generator on Desktop (Forces Pro) — themed name picker accessible from the unit row ⋮ menu, the Play view unit row ⋮ menu, and the unit-detail header … menu",
                    "Fixed false 'Maximum 0' validation warnings on default unit builds (e.g. Einhyr Hearthguard's EtaCarn plasma gun and Concussion gauntlet in Leagues of Votann) — the engine now resolves constraint values through the catalogue's conditional modifier groups, not just top-level modifiers",
                    "Improved 'Hover Drone'-style upgrades that can attach to either a single-model character or a multi-model unit — these now correctly modify the host's profile in either shape (~290 modifiers across 20 Warhammer 40k 10th edition catalogues, including Space Marines, World Eaters, Chaos Space Marines, T'au Empire, and Death Guard)"
                ),
                iosChanges = listOf(
                    "Fixed unusual interface lock-up after creating rosters on some newer devices"
                ),
                androidChanges = listOf(
                    "Improved edge-to-edge rendering on Android 15+ — the Add Unit and Edit Selection bottom sheets now paint behind the gesture-nav inset instead of leaving a grey strip"
                )
            ))

            // 2026.5.0
            add(createVersion(
                "2026.5.0",
                LocalDate(2026, 5, 1),
                listOf(
                    "Detachment Enhancements now correctly modify unit characteristics in Warhammer 40k 10th edition — e.g. Artificer Armour upgrades a Captain's Save from 3+ to 2+",
                    "Crusade Battle Honours and faction relics now correctly modify unit characteristics in Warhammer 40k 10th edition — e.g. Ironskein adds 2 to a unit's Wounds",
                    "Crusade Weapon Modifications now correctly modify weapon stats — e.g. Armour Piercing improves AP, Brutal increases Strength",
                    "Detachment-wide buffs now apply across the force — e.g. T'au Experimental Prototype Cadre's +6\" Range, Custodes Solar Spearhead's +2 Movement on Walkers, Chaos Knights Lords of Dread's +2 OC on War Dogs",
                    "Modifier-driven stat changes are now baked into saved rosters, so they display correctly in the unit list, sharing, and printing without needing the catalogue installed",
                    "Added experimental support for .json based roster files",
                    "Improved support for Astra Militarum units in Warhammer 40k 10th edition"
                )
            ))

            // 2026.4.6
            add(createVersion(
                "2026.4.6",
                LocalDate(2026, 4, 26),
                listOf(
                    "Improved repository update check logic",
                    "Added a new 'Points by Role' stat on the My Stats page, showing how your points are spread across battlefield roles per game system",
                    "Added the ability to set a custom name on a force (Forces Pro). Custom names set in NewRecruit also now display in Forces",
                    "Improved selection option info in compose — the (i) button now appears on mandatory selections too (e.g. Code Chivalric's Deed and Quality), and weapon keywords like [ASSAULT] are tappable for rule definitions (Warhammer 40k 10th edition)",
                    "Compose support for Warhammer 40k 10th edition and Age of Sigmar 4th edition is no longer flagged as experimental/incomplete"
                )
            ))

            // 2026.4.5
            add(createVersion(
                "2026.4.5",
                LocalDate(2026, 4, 18),
                listOf(
                    "Improved support for Chaos Daemons in Warhammer 40k 10th Edition"
                )
            ))

            // 2026.4.4
            add(createVersion(
                "2026.4.4",
                LocalDate(2026, 4, 16),
                listOf(
                    "Improved the look and feel of all AI features (remember: experimental and must be opt-ed into)",
                    "Using your own AI provider key has been disabled (remember: experimental and must be opt-ed into)",
                    "Improved support for Horus Heresy 3rd Edition",
                    "Improved support for Age of Sigmar 4th Edition",
                    "Improved support for Kill Team 3rd Edition"
                )
            ))

            // 2026.4.3
            add(createVersion(
                "2026.4.3",
                LocalDate(2026, 4, 11),
                listOf(
                    "Improved Crusade roster construction for Warhammer 40k 10th edition",
                    "Child forces can now transfer units from and to a parent force - needed for Warhammer 40k Crusade",
                    "You can now sort units by popularity, average count, or most taken in Meta army screen",
                    "Added overall top units across all armies added to game system Meta screen"
                ),
                desktopChanges = listOf(
                    "Added dynamic backgrounds for some themes"
                )
            ))

            // 2026.4.2
            add(createVersion(
                "2026.4.2",
                LocalDate(2026, 4, 8),
                listOf(
                    "4 new themes: Kanagawa Wave, Tokyo Night, Everforest, Steamy. Reorganised theme categories",
                    "Rosters from unsupported game systems can now be opened",
                    "Improved support for Wolf Guard Headtakers in Warhammer 40k 10th edition",
                    "Improved support for Wolf Scouts in Warhammer 40k 10th edition"
                ),
                desktopChanges = listOf(
                    "Added Mathhammer, Meta, Research, Stats & Stratagems sections"
                )
            ))

            // 2026.4.1
            add(createVersion(
                "2026.4.1",
                LocalDate(2026, 4, 3),
                listOf(
                    "Improved support for Commanders in Battlefleet Gothic - Commander profiles and special rules now display correctly",
                    "Improved Termagants model selection in Warhammer 40k 10th edition",
                    "Improved Vigilant Squad model selection in Agents of the Imperium in Warhammer 40k 10th edition",
                    "Improved Imperial Knights wargear display in Warhammer 40k 10th edition",
                    "Improved Space Marine Intercessors handling of Grenade Launchers in Warhammer 40k 10th edition"
                )
            ))

            // 2026.4.0
            add(createVersion(
                "2026.4.0",
                LocalDate(2026, 4, 1),
                listOf(
                    "Add roster text export options",
                    "In Age of Sigmar 4th edition units which are just type Infantry will be sorted together - when sorting by type",
                    "Improved special weapon validation with some Leagues of Votann units in Warhammer 40k 10th edition"
                ),
                iosChanges = listOf(
                    "You can now press + when adding a unit to keep the Add Units bottom sheet open",
                    "Added a new icon inspired by the launch box of Warhammer 40k 11th edition"
                ),
                androidChanges = listOf(
                    "You can now press + when adding a unit to keep the Add Units bottom sheet open"
                )
            ))

            // 2026.3.4
            add(createVersion(
                "2026.3.4",
                LocalDate(2026, 3, 22),
                listOf(
                    "Lowered the memory footprint of roster compose/edit flow",
                    "Added Father of Darkness theme - a aggressive Hashut-inspired theme"
                )
            ))

            // 2026.3.3
            add(createVersion(
                "2026.3.3",
                LocalDate(2026, 3, 20),
                listOf(
                    "Improved points recalculation when adding or removing model variants",
                    "Improved model group detection for units with mandatory weapons",
                    "Added support for icon and upgrade bearer assignment in Warhammer 40k 10th edition",
                    "Improved optional upgrade visibility in model groups (e.g. Warlord on Cadian Commander)",
                    "Added Horned Rat theme — a dark Skaven-inspired palette with electric warpstone greens, burnt orange skies, and warm brown tones"
                ),
                iosChanges = listOf(
                    "Fixed theme shape picker label not refreshing on physical devices",
                    "Fixed compose layout issues on iOS 26.4"
                ),
                desktopChanges = listOf(
                    "Applied shape setting to unit detail header thumbnails, game system badges, and recent file circles",
                    "Shape setting is now locked behind Forces Pro"
                )
            ))

            // 2026.3.2
            add(createVersion(
                "2026.3.2",
                LocalDate(2026, 3, 16),
                listOf(
                    "Improved T'au drone support in Warhammer 40k 10th edition",
                    "Improved command model support in Age of Sigmar 4th edition"
                ),
                iosChanges = listOf(
                    "Fixes crash when viewing Aeronautica Imperialis units"
                ),
                androidChanges = listOf(
                    "Fixed deleting units in Age of Sigmar sub-forces (Regiments)"
                ),
                desktopChanges = listOf(
                    "Added File > New menu item for creating new rosters",
                    "Added iOS and Android download links to Settings"
                )
            ))

            // 2026.3.1
            add(createVersion(
                "2026.3.1",
                LocalDate(2026, 3, 3),
                listOf(
                    "Improved Middle-earth: War of the Rohirrim support",
                    "Added the ability to add Regiments of Renown and other tweaks when composing Age of Sigmar 4th edition rosters",
                    "Added Gondor-style and improved Hobbit-style name generator for Middle-earth game systems",
                    "Added ability to edit unit names in the compose flow",
                    "Added ability to preview Structure, Throttle and Handling in the unit row for Aeronautica Imperialis units",
                    "Warhammer 40k Beast units are now considered their own type"
                )
            ))

            // 2026.3.0
            add(createVersion(
                "2026.3.0",
                LocalDate(2026, 3, 2),
                listOf(
                    "Fixes a crash when creating a roster",
                    "Renamed Meta tab to Stats - added My Stats screen",
                    "Added experimental support for Middle-Earth: War of the Rohirrim (https://github.com/example-user/middle-earth-v2-War-of-the-Rohirrim)"
                ),
                iosChanges = listOf(
                    "Fixes a bug with the recent rosters header when storing rosters outside of iCloud Drive"
                ),
                androidChanges = listOf(
                    "Fixes a crash viewing game system meta"
                )
            ))

            // 2026.2.4
            add(createVersion(
                "2026.2.4",
                LocalDate(2026, 2, 26),
                listOf(
                    "Improved thumbnail support in compose",
                    "Compose layout tweaks"
                )
            ))

            // 2026.2.3
            add(createVersion(
                "2026.2.3",
                LocalDate(2026, 2, 23),
                listOf(
                    "Improved Warhammer 40k 10th edition compose support",
                    "Improved Age of Sigmar compose support",
                    "Improved custom notes in the compose flow"
                ),
                iosChanges = listOf(
                    "Rewrote edit selection bottom sheet to use native controls"
                )
            ))

            // 2026.2.2
            add(createVersion(
                "2026.2.2",
                LocalDate(2026, 2, 17),
                listOf(
                    "Improved Horus Heresy compose support",
                    "Improved Age of Sigmar compose support",
                    "Improved Warhammer 40k 10th edition compose support"
                )
            ))

            // 2026.2.1
            add(createVersion(
                "2026.2.1",
                LocalDate(2026, 2, 15),
                listOf(
                    "Improved Tyranid catalogue compatibility in Warhammer 40k 10th edition",
                    "Improved the ability to set your General in Age of Sigmar 4th edition",
                    "Reinforcing units now increases the points cost properly in Age of Sigmar 4th edition"
                )
            ))

            // 2026.2.0
            add(createVersion(
                "2026.2.0",
                LocalDate(2026, 2, 8),
                listOf(
                    "Improved Age of Sigmar compose support",
                    "Added more custom icon shapes to the Themes settings"
                )
            ))

            // 2026.1.1
            add(createVersion(
                "2026.1.1",
                LocalDate(2026, 1, 22),
                listOf(
                    "Added model types to model row in Horus Heresy 3rd edition",
                    "Added tappable special rules for weapons in Horus Heresy 3rd edition",
                    "Improved Age of Sigmar 4th edition weapon rule support",
                    "Added new theme: 'Space', added dynamic backgrounds to Kawaii Gummy and Fairy Floss, added more selectable shapes",
                    "Added Heroic Actions display for Middle-Earth Strategy Battle Game"
                ),
                iosChanges = listOf(
                    "Fixed missing Manifestations from Age of Sigmar 4th edition Manifestation Lores"
                )
            ))

            // 2026.1.0
            add(createVersion(
                "2026.1.0",
                LocalDate(2026, 1, 1),
                listOf(
                    "Added catalogue filter to Research tab - filter search results by faction/army",
                    "Added thumbnail customization - display styles, geometric shapes (Pro feature in Themes), alignment options, and improved cache quality",
                    "Added Age of Sigmar General's Handbook 2025-26 missions - includes all 12 battleplans, 18 battle tactics across 6 cards, Ghyranite objectives, and underdog mechanics",
                    "Improved AI Game Plans with Age of Sigmar support and better reliability",
                    "Improved Warhammer 40k compose support"
                ),
                iosChanges = listOf(
                    "Fixed theme preview not respecting device color scheme for system-following themes",
                    "Added Sunny shape option"
                )
            ))

            // 2025.12.4
            add(createVersion(
                "2025.12.4",
                LocalDate(2025, 12, 19),
                listOf(
                    "Fixed database migration crash when updating from older versions",
                    "Improving Age of Sigmar roster editing",
                    "Added Configure button to Research tab unit preview - customize wargear and options to see profile changes"
                )
            ))

            // 2025.12.3
            add(createVersion(
                "2025.12.3",
                LocalDate(2025, 12, 15),
                listOf(
                    "Unit thumbnails are now enabled for all users",
                    "Quarterly Meta Reports are now published and accessible on the Meta tab per game system",
                    "Added the health metric for the defender in Mathhammer experimentals",
                    "Added a new models killed graphs for AoS and 40k mathhammer",
                    "Fixed a critical bug when attempting to edit an existing Roster"
                ),
                androidChanges = listOf(
                    "Improved snackbar displays when tapping unit stats"
                )
            ))

            // 2025.12.2
            add(createVersion(
                "2025.12.2",
                LocalDate(2025, 12, 11),
                listOf(
                    "Improved News screen with hero carousel support for app updates",
                    "Improved compose logic for AoS and 40k",
                    "Refreshed various icons across the app"
                ),
                iosChanges = listOf(
                    "Added tooltip for Stratagems button in 40K roster view"
                ),
                androidChanges = listOf(
                    "Migrated to Material 3 Adaptive for better resizable window support",
                    "Added swipe-to-delete for rosters on the Rosters screen",
                    "Added swipe-right to open roster info on the Rosters screen"
                )
            ))

            // 2025.12.1
            add(createVersion(
                "2025.12.1",
                LocalDate(2025, 12, 6),
                listOf(
                    "Fixed bug with experimental thumbnails",
                    "Added ability to set custom thumbnails"
                ),
                iosChanges = listOf(
                    "Fixed crash when triggering AI summaries on units"
                )
            ))

            // 2025.12.0
            add(createVersion(
                "2025.12.0",
                LocalDate(2025, 12, 1),
                listOf(
                    "Added Genesis theme",
                    "Added Fairy Floss theme - a whimsical pastel theme inspired by carnival cotton candy",
                    "Added Kawaii Gummy theme - a cute colorful theme inspired by Japanese kawaii culture",
                    "Added experimental support for Age of Sigmar 4th edition composing",
                    "Improved Age of Sigmar 4th edition support - manifestation lores now correctly add all spells and units",
                    "Added Range sort option for Warhammer 40k 10th edition weapon profiles - sort weapons from shortest to longest range"
                )
            ))

            // 2025.11.4
            add(createVersion(
                "2025.11.4",
                LocalDate(2025, 11, 25),
                listOf(
                    "Improved compose",
                    "Added Ayu theme"
                ),
                iosChanges = listOf(
                    "Added ability to use Apple Intelligence to process AI requests locally"
                ),
                androidChanges = listOf(
                    "Added some Material 3 Expressive UI elements"
                )
            ))

            // 2025.11.3
            add(createVersion(
                "2025.11.3",
                LocalDate(2025, 11, 18),
                listOf(
                    "Added Force Notes to compose",
                    "Improved Blood Bowl compose support",
                    "Enabled Kill Team 3rd edition compose support"
                )
            ))

            // 2025.11.2
            add(createVersion(
                "2025.11.2",
                LocalDate(2025, 11, 11),
                listOf(
                    "Improved roster compose",
                    "Improved the Research tab"
                )
            ))

            // 2025.11.1
            add(createVersion(
                "2025.11.1",
                LocalDate(2025, 11, 4),
                listOf(
                    "Fixed Wahapedia stratagems CSV parser for updated column structure",
                    "Improved Legions Imperialis support"
                )
            ))
        }

        /**
         * Helper function to create an EngineVersion with named platform parameters.
         */
        private fun createVersion(
            version: String,
            releaseDate: LocalDate,
            changes: List<String>,
            iosChanges: List<String> = emptyList(),
            androidChanges: List<String> = emptyList(),
            desktopChanges: List<String> = emptyList()
        ): EngineVersion {
            // Passes each parameter to the same-named constructor property by name, so the three
            // platform lists cannot be swapped by position, for example iOS notes ending up in
            // androidChanges. The defaults here match the constructor's own empty-list defaults,
            // so leaving out a platform argument gives the same result either way. Because the
            // function is private, only code inside the companion can call it, and every record in
            // releases is built through it. Code outside this class that needs a record has to
            // call the EngineVersion constructor directly.
            return EngineVersion(
                version = version,
                releaseDate = releaseDate,
                changes = changes,
                iosChanges = iosChanges,
                androidChanges = androidChanges,
                desktopChanges = desktopChanges
            )
        }
    }
}
