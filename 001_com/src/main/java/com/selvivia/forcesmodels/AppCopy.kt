/*
 * Holds the app's user-facing English text in one singleton object, grouped by screen under banner
 * comments. Most entries are compile-time string constants. A set of small functions builds
 * sentences from numbers and names: they choose singular or plural words, print dashes for missing
 * scores and add optional clauses. A few entries are read-only lists, and two small data classes,
 * EmptyState and MethodologySection, bundle a title with its body. Several strings carry %s or %d
 * placeholders that callers fill with format arguments. The object has no mutable state, so its
 * members can be read in any order, and the private grouped helper adds thousands separators for
 * the milestone chips.
 */
package com.selvivia.forcesmodels

import kotlin.math.abs

object AppCopy {

    /**
     * Title and body of the alert shown when a roster save fails. The body asks the user to retry
     * before leaving the editor, so it fits an alert raised while the editor is still open, not
     * one raised after it has closed.
     */
    const val rosterSaveFailedTitle      = "Couldn't save roster"
    const val rosterSaveFailedMessage    = "Your changes couldn't be saved. Please try again before closing the editor."
    /**
     * Short progress label with a trailing ellipsis character, not three dots. It is shown while a
     * save is running, so it reads as a status rather than as an action.
     */
    const val rosterSaving               = "Saving…"

    /**
     * The three strings for one setting: the title of a settings row, a description that names the
     * places where badges are drawn, and the title of the sheet used to pick a style.
     */
    const val factionBadgeStyleTitle         = "Badge Style"
    /**
     * The description lists three surfaces the style affects. It is plain prose, so if badges
     * start being drawn somewhere else this sentence has to be edited by hand to stay true.
     */
    const val factionBadgeStyleDescription   = "How faction and game system badges are drawn: Meta badges, map pins and army icons."
    const val factionBadgeStyleSheetTitle    = "Choose Badge Style"

    // WHH3e unit-stats sections

    const val whh3eKnightStatsTitle = "Knight"
    /**
     * Section headings for unit stat blocks, one for each kind of large unit. The Knight heading
     * sits just above under the same prefix, and all four keep the whh3e prefix so they sort
     * together.
     */
    const val whh3eTitanStatsTitle = "Titan"
    const val whh3eOrdinatusStatsTitle = "Ordinatus"
    const val whh3eFortificationStatsTitle = "Fortification"

    /**
     * Each stat comes as a pair: a terse code for compact stat headers, and a ...Long form for
     * wider labels or explanations. A new stat should add both so that every layout that switches
     * between short and long can find a match.
     */
    const val whh3eStatMovement = "Mv"
    const val whh3eStatMovementLong = "Movement"
    const val whh3eStatWeaponSkill = "WS"
    const val whh3eStatWeaponSkillLong = "Weapon Skill"
    const val whh3eStatBallisticSkill = "BS"
    const val whh3eStatBallisticSkillLong = "Ballistic"
    const val whh3eStatStrength = "S"
    const val whh3eStatStrengthLong = "Strength"
    const val whh3eStatInitiative = "I"
    const val whh3eStatInitiativeLong = "Initiative"
    const val whh3eStatAttacks = "A"
    const val whh3eStatAttacksLong = "Attacks"
    /**
     * Four facing-specific armour pairs follow (front, rear, primary, exposed), plus a plain
     * Arm/Armour pair. Each has a short code and a longer word, and the longer words drop the word
     * armour, so they read as facing names beside an armour heading.
     */
    const val whh3eStatFrontArmour = "FA"
    const val whh3eStatFrontArmourLong = "Front"
    const val whh3eStatRearArmour = "RA"
    const val whh3eStatRearArmourLong = "Rear"
    const val whh3eStatPrimaryArmour = "PA"
    const val whh3eStatPrimaryArmourLong = "Primary"
    const val whh3eStatExposedArmour = "EA"
    const val whh3eStatExposedArmourLong = "Exposed"
    const val whh3eStatArmour = "Arm"
    const val whh3eStatArmourLong = "Armour"
    /**
     * Hull points has only a short code in this set. Transport capacity, the last stat, goes back
     * to the short/long pattern.
     */
    const val whh3eStatHullPoints = "HP"
    const val whh3eStatTransportCapacity = "TC"
    const val whh3eStatTransportCapacityLong = "Transport Capacity"

    // ── App ───────────────────────────────────────────────────────────────────
    const val appName       = "Forces"
    /**
     * The tagline and description hold the product name as literal text, not through appName. Many
     * later strings do the same ("Sign in to Forces", "Forces Pro"), so renaming the app means
     * editing each of them.
     */
    const val appTagline    = "Your Army List Companion"
    const val appDescription = "The ultimate army list manager for tabletop wargaming"
    /**
     * Declared with a getter instead of const, so each read runs the getter and returns the
     * literal. Unlike the const entries, it cannot be used where Kotlin requires a compile-time
     * constant, such as an annotation argument.
     */
    val appVersion: String get() = "2026.9.10"

    // ── Onboarding ────────────────────────────────────────────────────────────
    const val onboardingWelcomeTo       = "Welcome to"
    const val onboardingCoreFeaturesTitle = "Core Features"
    const val onboardingExperimentalTitle = "What's Cooking"
    const val onboardingExperimentalSubtitle = "Experimental features in the oven \uD83D\uDD25"
    const val onboardingComposeTitle    = "Compose a list"
    const val onboardingComposeSubtitle = "Pick a faction, tap in your units."
    /**
     * Title/description pairs for the compose page of the tour. The save pair claims that the
     * standard roster files can be opened by other tools, so it has to change if the saved formats
     * change; experimentalJsonRosterFormat describes the JSON option.
     */
    const val featureComposeStartTitle       = "New lists, and imported ones"
    const val featureComposeStartDescription = "Start fresh, or edit an existing list."
    const val featureComposeRulesTitle       = "Points and rules, live"
    const val featureComposeRulesDescription = "Points update as you build. Illegal picks are flagged."
    const val featureComposeSaveTitle        = "On your device or in the cloud"
    const val featureComposeSaveDescription  = "Standard roster files. New Recruit and ListForge open them too."
    /**
     * Pairs for the game-tracking page. The scoring description promises an undo, and that matches
     * the score tracker's Undo and Redo labels further down.
     */
    const val onboardingGameTrackingTitle = "Track your games"
    const val featureGameScoringTitle = "Score as you play"
    const val featureGameScoringDescription = "Tap what you scored each round. Undo takes back a mistake."
    const val featureGameMediaTitle = "Photos of the table"
    const val featureGameMediaDescription = "Snap the board as the game goes. The shots stay with the game."
    const val featureGameHistoryTitle = "A record that adds up"
    const val featureGameHistoryDescription = "Wins, losses and scores become a history."
    /**
     * The lock-screen pair describes the same feature as the liveGameCard strings lower down,
     * which build the lines for the card itself.
     */
    const val featureGameLiveActivityTitle = "On your Lock Screen"
    const val featureGameLiveActivityDescription = "A game in progress follows you to the Lock Screen."

    // ── Onboarding: sample data ───────────────────────────────────────────────
    // Fictional example data shown in the welcome tour.

    const val onboardingSampleRosterName   = "Iron Hands · Ironstorm 2000"
    const val onboardingSampleRosterSize   = "14 KB"
    const val onboardingSampleRosterDate   = "Today"
    /**
     * Sample note text that starts with an escaped symbol pair (see the surrogate note above),
     * shown on the row as a user's own note would be.
     */
    const val onboardingSampleRosterNotes  = "\u2694\uFE0F Tournament list. Needs a second Gladiator."

    /**
     * Sample game row. The score is one ready-made string joined by an en dash, the same shape
     * that liveGameCardChipText builds from two numbers, so the demo row looks like a real one.
     */
    const val onboardingSampleGameMyArmy    = "\u2694\uFE0F Iron Hands"
    const val onboardingSampleGameTheirArmy = "Orks"
    const val onboardingSampleGameScore     = "87–62"
    const val onboardingSampleGameDate      = "Yesterday"
    const val onboardingSampleGameOpponent  = "Dave"
    const val onboardingSampleGameMission   = "Take and Hold"
    const val onboardingSampleGameNotes     = "Held the middle all game. Dreadnoughts earned their points."

    // ── Onboarding: hints pointing at an (empty / demo) list ──────────────────
    // Callouts that describe what a button on the sample row does.

    const val onboardingRosterHintEditTitle       = "Edit"
    const val onboardingRosterHintEditDescription = "Add units, swap wargear and watch the points update."
    const val onboardingRosterHintNotesTitle      = "Edit Notes"
    const val onboardingRosterHintNotesDescription = "Leave yourself a note. It shows right on the row."
    const val onboardingRosterHintDuplicateTitle  = "Duplicate"
    const val onboardingRosterHintDuplicateDescription = "Copy the list to try a variation."
    const val onboardingRosterHintExportDescription = "Share the file, export it as text, or open it in ListForge."
    /**
     * The plan hint names the paid tier inside the sentence, so it stays accurate only while plan
     * generation needs Pro. gamesGeneratePlanProRequiredMessage states the same rule.
     */
    const val onboardingRosterHintPlanDescription = "Forces AI drafts a plan for your next game. Forces Pro."

    /**
     * Callouts for the sample game row. The details hint lists what opens from the row: the score
     * tracker, photos, notes and plans. Rematch is described as reusing the opponent and the
     * mission.
     */
    const val onboardingGameHintDetailsTitle       = "Game details"
    const val onboardingGameHintDetailsDescription = "Tap the row for the score tracker, photos, notes and plans."
    const val onboardingGameHintRematchDescription = "Set up a new game against the same opponent and mission."
    const val onboardingGameHintCalendarDescription = "Put a scheduled game on your calendar."

    // ── Onboarding: game system picker ────────────────────────────────────────
    // Picks a game system and downloads its data during onboarding.

    const val onboardingPickSystemTitle    = "What do you play?"
    const val onboardingPickSystemSubtitle = "We'll download its data now."
    const val onboardingPickSystemSkip     = "I'll choose later"
    const val onboardingPickSystemDownloading = "Downloading game data…"
    const val onboardingPickSystemDownloaded  = "Ready to go"
    /**
     * The failure text names two ways out, retrying now or adding the system later in Settings, so
     * the step can be left without a successful download.
     */
    const val onboardingPickSystemFailed      = "Couldn't download that game system. You can retry, or add it later in Settings."
    const val onboardingPickSystemRetry       = "Retry"

    // ── Onboarding: closing ───────────────────────────────────────────────────
    const val onboardingGetStartedTitle  = "Ready to Begin!"
    const val onboardingFooterCredit     = "Developed and designed in Canada \uD83C\uDDE8\uD83C\uDDE6"
    const val onboardingGetStartedButton = "Get Started"
    const val onboardingDiscordButton    = "Join our Discord"
    const val onboardingFaqButton        = "View FAQ"
    const val onboardingDontShowAgain    = "Don't show this tour again"

    // ── Onboarding: navigation ────────────────────────────────────────────────
    const val onboardingPrevious = "Previous"
    const val onboardingNext     = "Next"
    const val onboardingContinueButton = "Continue"
    /**
     * Heading and body for the page about ongoing development. The body points users to the What's
     * New screen, whose title is the whatsNew constant further down.
     */
    const val onboardingUnderDevelopmentTitle = "Onward and Upward \uD83D\uDE80"
    const val onboardingUnderDevelopmentBody = "Forces is under active development, keep an eye on the \"Whats New?\" screen for new and exciting features."

    // ── Desktop ───────────────────────────────────────────────────────────────
    // Shown when the desktop app has no roster loaded.
    const val desktopEmptyStateTitle = "No roster loaded"
    const val desktopEmptyStateHint  = "File → Open (⌘O) to load a .ros or .rosz file"

    // Shown when a roster has no forces.
    const val desktopNoForcesTitle = "No Forces Found"
    const val desktopNoForcesBody  = "Please go back and add at least one force to your roster."

    // ── Feature cards ─────────────────────────────────────────────────────────
    const val featureComposeTitle       = "Compose"
    const val featureComposeDescription = "Create and edit your own rosters directly in Forces - build your perfect army list"
    const val featureImportTitle        = "Import"
    const val featureImportDescription  = "Import rosters from BattleScribe or New Recruit for your favorite game systems"
    /**
     * The sync card ties signing in to two benefits, syncing across devices and publishing lists;
     * the account onboarding section below treats each one separately.
     */
    const val featureSyncTitle          = "Sync & Publish"
    const val featureSyncDescription    = "Sign in to sync across devices and share lists publicly."

    // ── Account onboarding ────────────────────────────────────────────────────
    const val accountSignedOutTitle           = "Sign in to Forces"
    const val accountSignedOutSubtitle        = "One account for your rosters, on every device you play from."
    const val accountBenefitSyncTitle         = "Your rosters, everywhere"
    const val accountBenefitSyncBody          = "Sync rosters between your phone, tablet and desktop. Edits made on one device reach the others."
    const val accountBenefitShareTitle        = "Share a roster with a link"
    const val accountBenefitShareBody         = "Publish any synced roster to a public link that opens in the browser, with no app or account needed to view it."
    const val accountBenefitWebTitle          = "Forces on the web"
    /**
     * The web benefit writes its domain inside the sentence and does not use a separate URL
     * constant, unlike the ...Url entries below. Nothing here turns it into a link.
     */
    const val accountBenefitWebBody           = "Sign in at forces.example to see and manage your rosters from any browser."
    const val accountBenefitProTitle          = "Forces Pro that follows you"
    const val accountBenefitProBody           = "Link your Pro subscription to your account so it is recognised on every device you sign in to."
    /**
     * The footnote makes two promises about account use. It is prose only, so it has to stay in
     * step with what the sign-in flow actually asks for.
     */
    const val accountSignedOutFootnote        = "We only use your account to identify you. We never post on your behalf."
    /**
     * Research feature card. The description is a fragment listing the three kinds of content that
     * can be looked up.
     */
    const val featureResearchTitle            = "Research"
    const val featureResearchDescription      = "Units, rules and abilities."
    /**
     * Two notes about where stratagem data comes from. They differ in caching: this one says the
     * data is kept for offline use, the next says it is kept only for the session, so the note
     * shown must match the edition being viewed.
     */
    const val stratagemsSourceInfoWahapedia
        = "Stratagems data is downloaded from Wahapedia and cached locally for offline use. Use the refresh button to update the data."
    const val stratagemsSourceInfoGameDatacards
        = "11th edition stratagem data is downloaded from the community game-datacards project (github.com/game-datacards) and cached for this session. Use the refresh button to update the data."
    /**
     * Title of the Data settings screen. The source notes, section titles and row strings below
     * all appear on it.
     */
    const val dataSettingsTitle  = "Data"
    /**
     * Each external data source has four entries: a dialog title, a message, a link label and the
     * link target. Keeping the label apart from the URL lets the dialog show short readable text
     * while opening the full address.
     */
    const val wahapediaInfoTitle              = "Wahapedia mission data"
    const val wahapediaInfoMessage            = "Forces does not host this data. Warhammer 40,000 10th Edition mission data is downloaded from Wahapedia and cached locally for offline use."
    const val wahapediaLinkTitle              = "wahapedia.ru"
    const val wahapediaUrl                    = "https://wahapedia.ru"

    /**
     * The community-source dialog uses the same four-entry pattern. Its message covers data for
     * two game systems, so a single dialog explains the source of several rows in different
     * sections.
     */
    const val gameDatacardsInfoTitle          = "Community game data"
    const val gameDatacardsInfoMessage        = "Forces does not host this data. Stratagems and missions for Warhammer 40,000 11th Edition, and battleplans and battle tactics for Age of Sigmar 4th Edition, are maintained by the game-datacards community and downloaded directly from GitHub."
    const val gameDatacardsLinkTitle          = "github.com/game-datacards/datasources"
    const val gameDatacardsUrl                = "https://github.com/game-datacards/datasources"

    // Grouped sections on the Data settings screen.
    const val dataSection40k11eTitle          = "Warhammer 40,000 11th Edition"
    const val dataSection40k10eTitle          = "Warhammer 40,000 10th Edition"
    const val dataSectionAoS4eTitle           = "Age of Sigmar 4th Edition"

    // Source badge labels (shown on each data row and its info dialog).
    const val dataSourceLabelGameDatacards    = "game-datacards"
    const val dataSourceLabelWahapedia        = "Wahapedia"

    // 11th edition data rows (game-datacards community project).
    const val gameDatacardsDataTitle          = "Stratagems"
    const val gameDatacardsDataDescription    = "Stratagem and detachment data used by 11th edition rosters."
    const val gameDatacardsMissionsDataTitle  = "Missions"
    const val gameDatacardsMissionsDataDescription = "Mission pack, deployments, and deployment-map layouts used by 11th edition."

    // 10th edition data row (Wahapedia).
    const val wahapediaMissionsDataTitle       = "Missions"
    const val wahapediaMissionsDataDescription = "Deployment maps and primary missions from Chapter Approved 2025-26."

    // Age of Sigmar data row (game-datacards community project).
    const val aosMissionsDataTitle           = "Battleplans & Battle Tactics"
    const val aosMissionsDataDescription     = "Battleplans and battle tactics from the current General's Handbook season."

    // Actions and status labels on the data rows.
    const val dataViewMissionsAction         = "View missions"
    const val dataViewBattleplansAction      = "View battleplans"
    const val dataMissionPackLabel           = "Mission pack"
    const val dataDownloadingLabel           = "Downloading…"
    const val dataDownloadButton             = "Download"
    const val dataRefreshButton              = "Refresh"
    /**
     * Confirmation shown after a download or refresh finishes, as opposed to the in-progress
     * Downloading… label above.
     */
    const val dataDownloadComplete           = "Download complete"

    /**
     * Label for a row's timestamp. The date itself is formatted elsewhere and shown next to this
     * text.
     */
    const val dataLastUpdatedLabel = "Last updated"

    /**
     * Destructive action that removes downloaded data. After it runs, the row goes back to
     * offering Download.
     */
    const val dataClearButton = "Clear downloaded data"

    const val dataMoreOptionsAction = "More options"

    /**
     * Feature card for the probability tool. Its description is a deliberately short fragment,
     * like the other card descriptions.
     */
    const val featureMathhammerTitle          = "Mathhammer"
    const val featureMathhammerDescription    = "Attack probabilities, charted."

    // BFG mathhammer tool inputs.

    /** Section header. */
    const val bfgMathhammerTargetTitle = "Target ship"
    /** Label for the target-aspect picker (closing / moving away / abeam). */
    const val bfgMathhammerAspectLabel = "Aspect"
    /**
     * The three aspect choices, listed in the same order as the doc comment on the picker label
     * above.
     */
    const val bfgMathhammerAspectClosing = "Closing"
    const val bfgMathhammerAspectMovingAway = "Moving away"
    const val bfgMathhammerAspectAbeam = "Abeam"
    /** Label + option labels for the arc the weapon is fired from. */
    const val bfgMathhammerFiringArcLabel = "Firing arc"
    /**
     * The four options for the firing arc, one per side of the ship.
     */
    const val bfgMathhammerArcFront = "Front"
    const val bfgMathhammerArcLeft = "Left"
    const val bfgMathhammerArcRight = "Right"
    const val bfgMathhammerArcRear = "Rear"
    /** Basic target-ship stat input labels. */
    const val bfgMathhammerRangeLabel = "Range (cm)"
    /**
     * Target stat inputs. The range label carries its unit, centimetres, in the text, so any entry
     * or conversion code must use the same unit.
     */
    const val bfgMathhammerArmourLabel = "Armour"
    const val bfgMathhammerShieldsLabel = "Shields"
    const val bfgMathhammerTurretsLabel = "Turrets"
    const val bfgMathhammerHitsLabel = "Hits"
    /** Full broadside rule input label. */
    const val bfgMathhammerFullBroadsideLabel = "Full broadside"
    /** Hull-state radio label. */
    const val bfgMathhammerHullStateTitle = "Hull state"
    /**
     * The three hull-state choices for the radio group. Destroyed is included, so the inputs can
     * describe a target that has already been lost.
     */
    const val bfgMathhammerHullUnharmed = "Unharmed"
    const val bfgMathhammerHullCrippled = "Crippled"
    const val bfgMathhammerHullDestroyed = "Destroyed"
    /** Critical-hits input label. */
    const val bfgMathhammerCriticalHitsTitle = "Critical hits"
    /** Trait toggle labels. */
    const val bfgMathhammerEscortLabel = "Escort"
    /**
     * Trait toggles for the target. Crippled appears both as a hull state above and as a toggle
     * here, under two separate constants.
     */
    const val bfgMathhammerBracedLabel = "Braced"
    const val bfgMathhammerCrippledLabel = "Crippled"
    /** Shields-down toggle label. */
    const val bfgMathhammerShieldsDownLabel = "Shields down"
    /** Section header for the shooting ship's own stats. */
    const val bfgMathhammerShooterTitle = "Firing ship"
    /** Shooter-capability checkboxes. */
    const val bfgMathhammerLockOnLabel = "Lock On"
    /**
     * Checkbox labels for the firing ship's own abilities, grouped under the Firing ship header.
     */
    const val bfgMathhammerHalfEffectLabel = "Half effect"
    const val bfgMathhammerThroughBlastMarkersLabel = "Through Blast Markers"
    /** "Same as this ship" option. */
    const val bfgMathhammerSameAsThisShip = "Same as this ship"

    /**
     * Feature card for meta reports. Its description is continued on the next line as a short
     * question-style fragment.
     */
    const val featureMetaReportsTitle         = "Meta Reports"
    const val featureMetaReportsDescription
        = "Which armies and units players are taking."

    /**
     * The three time windows offered for meta reports, from narrowest to widest.
     */
    const val metaWindowLast90Days            = "Last 90 days"
    const val metaWindowLastYear              = "Last year"
    const val metaWindowAllTime               = "All time"

    /**
     * Section titles in this block are stored already in capitals. metaTopSelectionsTitle, by
     * contrast, capitalises its argument at run time, so new titles should follow the
     * stored-capitals pattern to match.
     */
    const val metaTournamentRecordTitle       = "TOURNAMENT PERFORMANCE"
    const val metaTournamentRecordSubtitle
        = "Independently sourced from tournament results, not from reported army lists"

    /**
     * Labels for the tournament stat tiles. Field share has a detail line that explains what the
     * percentage is a share of.
     */
    const val metaTournamentPodiumsLabel      = "Podiums"
    const val metaTournamentPlayersLabel      = "Players"
    const val metaTournamentFieldShareLabel   = "Field share"
    const val metaTournamentFieldShareDetail  = "of all placements"

    /**
     * Chooses the singular only when wins is exactly 1: 1 gives "1 outright win", and 0 or 3 give
     * "0 outright wins" and "3 outright wins".
     */
    fun metaTournamentWinsDetail(wins: Int): String
        = "$wins outright ${if (wins == 1) "win" else "wins"}"

    /**
     * Detail line under the Players figure, for example 250 gives "of 250 tournament players". The
     * total is inserted without separators.
     */
    fun metaTournamentPlayersDetail(total: Int): String
        = "of $total tournament players"

    /**
     * Titles for the synergy validation panel and its two lists: pairings that tournament data
     * supports, and pairings it does not.
     */
    const val metaSynergyValidationTitle      = "SYNERGY VALIDATION"
    const val metaSynergyValidationBest       = "Strongest in tournament play"
    const val metaSynergyValidationWorst      = "Tournament data doesn't back these up"

    /**
     * Builds the panel subtitle from three counts. For example validated 4, checked 10 and lists
     * 300 give "4 of 10 suggested pairings hold up across 300 tournament lists".
     */
    fun metaSynergyValidationSubtitle(validated: Int, checked: Int, lists: Int): String
        = "$validated of $checked suggested pairings hold up across $lists tournament lists"

    /**
     * Joins two unit names with a plus sign, keeping the order given, so the caller decides which
     * unit comes first.
     */
    fun metaSynergyPairLabel(unit: String, partner: String): String
        = "$unit + $partner"

    /**
     * The percentages are Ints, so the caller rounds them before the call. For example 62, 30 and
     * 48 give "62% together vs. 30% expected · n=48".
     */
    fun metaSynergyPairDetail(tournamentPercent: Int, baselinePercent: Int, sampleSize: Int): String
        = "$tournamentPercent% together vs. $baselinePercent% expected · n=$sampleSize"

    /**
     * Overview tile labels. Tracking Since is paired with a date shown elsewhere, and the Visit
     * action opens a milestone.
     */
    const val metaTopSynergyTitle             = "TOP SYNERGY"
    const val metaTopPairingsTitle            = "TOP PAIRINGS"
    const val metaTotalArmiesLabel            = "Total Armies"
    const val metaFactionsLabel               = "Factions"
    const val metaUniqueUnitsLabel            = "Unique Units"
    const val metaTrackingSinceLabel          = "Tracking Since"
    const val metaMilestoneVisitAction        = "Visit"

    // ── Meta: methodology ─────────────────────────────────────────────────────
    // Explainers for how the meta data is collected and calculated.

    const val metaDataCollectionTitle         = "How is this data collected?"
    /**
     * Each paragraph is a separate list item so the explainer can show it as its own block. The
     * list is built once, when the object is first used, and the List type gives callers read-only
     * access.
     */
    val metaDataCollectionParagraphs: List<String> =
        listOf(
            "Meta reports are built from the armies loaded into Forces across every platform — iOS, Android, and desktop.",
            "Each army contributes anonymous, aggregate counts: its game system, faction, and the units it contains. Reports never include account details or anything that identifies a player.",
            "Faction share, trending units, and milestones come from how those counts change over time. Tournament results are the exception — they come from publicly posted event standings, so they reflect competitive play rather than what's being built in the app.",
            "Reports refresh continuously as new armies are loaded, so the numbers can shift from day to day."
        )

    /**
     * Explainer for personal stats. The paragraphs state counting rules: once per faction and once
     * per unit in each roster, and recompute on refresh. They are prose only, so a change to how
     * stats are counted must be matched here.
     */
    const val statsDataCalculationTitle = "How is this data calculated?"
    val statsDataCalculationParagraphs: List<String> =
        listOf(
            "My Stats is built entirely from the roster files stored on this device — every .ros, .rosz, and .json roster Forces can find is parsed locally. Nothing is uploaded; this data never leaves your device.",
            "Totals, your favourite faction, and the top-factions and top-units leaderboards all come from counting across those rosters. Each roster counts once per faction and once per unit it includes, no matter how many models are on the table — a unit of 10 Boyz counts as one 'Boyz' entry, not ten.",
            "Points by Battlefield Role sums each roster's unit costs into the role its primary category maps to (Battleline, Heroes, and so on), per game system.",
            "Because it only sees rosters on this device, adding, removing, or editing one won't update these numbers instantly — tap refresh to recompute."
        )

    /**
     * Explainer for the synergy tab. It describes the shown percentage as the stronger of two
     * conditional directions and lift as comparison with independent chance. Those are claims
     * about the calculation that the text does not enforce.
     */
    const val metaDataCalculationTitle        = "How is this data calculated?"
    val metaDataCalculationParagraphs: List<String> =
        listOf(
            "Each pairing's percentage is a conditional probability: of the armies that include one of the two units, what share also include the other. The two directions can differ, so the stronger direction is the one shown.",
            "The ×lift number compares that rate to chance — how often the pairing would happen if the two units were picked independently. A lift close to 1× (\"~chance\") means the units are each just common on their own, not that they're actually paired.",
            "Archetypes group units that recur together across many armies in the same faction, drawn from the same co-occurrence data as the pairings above.",
            "Everything on this tab is scoped to one faction at a time: units from different factions essentially never appear in the same army, so pairings are only meaningful faction by faction."
        )

    /**
     * Starts with "=" so it reads as the second half of a legend line that follows a sample lift
     * figure; it cannot stand alone.
     */
    const val metaDataCalculationLiftLegend   = "= how many times more often than chance"

    /**
     * Link label and target for further reading on confidence and lift. They are used together,
     * and the label is split over two lines only for width.
     */
    const val metaDataCalculationWikipediaLinkTitle
        = "Read more about confidence and lift on Wikipedia"
    const val metaDataCalculationWikipediaUrl = "https://en.wikipedia.org/wiki/Association_rule_learning"

    // ── Meta: pro gate ────────────────────────────────────────────────────────

    const val metaTabLockedTitle              = "Requires Forces Pro"
    const val metaTabLockedDescription        = "Meta reports visualize the top factions in a game system. You can even drill down to see the top units selected, and filter by country."
    const val metaGoProAction                 = "Go PRO"

    /**
     * Inserts the game system name exactly as given, with no change of case, unlike
     * metaTopSelectionsTitle.
     */
    fun metaTopFactionsSectionTitle(gameSystemName: String): String
        =
            "Top factions in $gameSystemName"

    /**
     * Pluralises each count separately. For example 1 podium and 0 wins give "1 podium · 0 wins",
     * and 3 and 1 give "3 podiums · 1 win".
     */
    fun metaPodiumCountLabel(podiums: Int, wins: Int): String
        = "$podiums ${if (podiums == 1) "podium" else "podiums"} · $wins ${if (wins == 1) "win" else "wins"}"

    // ── Meta: leading-units chart heads ───────────────────────────────────────
    // "TOP <FIELD> PICKS", with a subtitle naming the faction.

    fun metaTopSelectionsTitle(field: String): String
        =
            "TOP ${field.uppercase()} PICKS"

    /**
     * Subtitle naming the faction whose top-2 finishers the chart draws from, inserted as given.
     * The title above it capitalises its field with uppercase(), which uses the invariant locale,
     * so "Battleline" becomes "TOP BATTLELINE PICKS" on every device.
     */
    fun metaTopSelectionsSubtitle(faction: String): String
        =
            "Among top-2 finishers running $faction"

    // ── Meta: unit graph ──────────────────────────────────────────────────────

    const val unitGraphTitle                  = "UNIT GRAPH"
    /**
     * Copy for the unit graph panel. Before a faction is chosen, the pick prompt is shown; after
     * that come the empty text, the error text or the graph itself.
     */
    const val unitGraphSubtitle               = "Units that share armies, clustered into the archetypes they form"
    const val unitGraphPickFaction            = "Pick a faction to see how its units group together."
    const val unitGraphEmpty                  = "Not enough shared armies yet to draw a graph for this faction."
    /**
     * The error text tells the user to tap, so whatever shows it needs a tap handler that reloads
     * the graph.
     */
    const val unitGraphError                  = "Couldn't load the unit graph. Tap to retry."
    const val unitGraphClearSelection         = "Clear"
    const val unitGraphSearchPlaceholder      = "Search units"
    const val unitGraphExpand                 = "Expand graph"
    /**
     * The collapse action is labelled Done, because leaving the expanded graph works like
     * finishing a full-screen view rather than shrinking a panel.
     */
    const val unitGraphCollapse               = "Done"
    const val unitGraphTapNode                = "Tap a unit to see what it's played with."
    const val unitGraphChooseArmyTitle        = "Choose an army"
    const val unitGraphChangeArmy             = "Change"

    /**
     * Label for the minimum-edge slider. For example 3 gives "Min. 3 shared armies".
     */
    fun unitGraphMinEdgeLabel(minCooccurrence: Int): String
        = "Min. $minCooccurrence shared armies"

    /**
     * Edge detail that prints only the number and "shared", so it needs no singular/plural choice.
     */
    fun unitGraphSharedArmies(count: Int): String
        = "$count shared"

    /** Army count, followed by the community name when there is one. */
    fun unitGraphNodeSubtitle(armies: Int, community: String?): String
        = listOfNotNull("$armies armies", community).joinToString(" · ")

    // ── Meta: empty states ────────────────────────────────────────────────────

    data class EmptyState(val title: String, val body: String)

    /**
     * Each empty state bundles a title with a longer body, so a screen takes a single value for
     * both. EmptyState is a data class, so two instances with the same text compare equal. The
     * instances below are built once, with the object.
     */
    val metaOverviewEmpty = EmptyState(
        "No armies reported yet",
        "Meta stats appear once players start loading armies for this game system."
    )
    /**
     * Faction breakdowns need armies from at least two factions before any ranking means anything;
     * that condition is what this text explains.
     */
    val metaFactionsEmpty = EmptyState(
        "No factions to compare yet",
        "Faction breakdowns need armies from more than one faction before there is anything to rank."
    )
    /**
     * General synergy empty state. The faction-specific one below is meant for when some faction
     * has data but the selected one does not.
     */
    val metaSynergiesEmpty = EmptyState(
        "Not enough armies for synergies",
        "Synergies come from units appearing together across many lists. A few dozen armies for a faction is usually enough to start."
    )
    val metaSynergiesFactionEmpty = EmptyState(
        "Not enough armies for this faction",
        "Pick another faction, or check back once more of these lists have been reported."
    )
    /**
     * Graph empty state. Its body explains that pairings must repeat before the graph has any
     * shape, which matches the shared-army threshold on the slider.
     */
    val metaGraphEmpty = EmptyState(
        "Not enough armies to draw a graph",
        "The unit network needs enough lists for pairings to repeat. Until then there is no shape to show."
    )
    /**
     * The two timeline states differ in scope. This one is for a tracked game system with no
     * recorded events yet; the next is for a game system that is not tracked at all.
     */
    val metaTimelineEmpty = EmptyState(
        "No dated events yet",
        "The timeline tracks rules updates and releases. None have been recorded for this game system."
    )
    val metaTimelineUnavailable = EmptyState(
        "No timeline for this game system",
        "Timelines are built from dated rules updates and releases. We aren't tracking any for this game system yet."
    )
    /**
     * World map empty state for armies that carry no country or region.
     */
    val metaWorldMapEmpty = EmptyState(
        "No armies with a known country",
        "The map plots where reported armies come from. None so far include a region."
    )
    /**
     * Competitive empty state, shown before tournament results are tracked for the game system.
     */
    val metaCompetitiveEmpty = EmptyState(
        "No tournament data yet",
        "Results appear here once tournaments for this game system are being tracked."
    )

    /**
     * Shown in place of the trend subtitle when there are too few armies to compare the two
     * windows.
     */
    const val unitTrendWindowUnavailable      = "Not enough reported armies to measure unit trends"

    /**
     * The 28-day window lengths are written into the text, not passed in, so a change to the
     * measurement window means editing this string and the timeline methodology below. For example
     * 120 and 150 give "...measured on 120 then 150 armies".
     */
    fun unitTrendWindowSubtitle(preArmies: Int, postArmies: Int): String
        = "Share change over the last 28 days vs the 28 before · measured on $preArmies then $postArmies armies"

    // ── Meta: methodology sections ────────────────────────────────────────────

    data class MethodologySection(
        val title: String,
        val body: String,
        val linkTitle: String? = null,
        val linkURL: String? = null,
    )

    /**
     * Title and intro for the timeline methodology sheet. The intro defines share as the portion
     * of reported armies that include a faction.
     */
    const val timelineMethodologyTitle        = "How this is measured"
    const val timelineMethodologyIntro        = "Every number here comes from army lists players load into Forces. A faction's share is the portion of reported armies that include it, and a milestone's numbers compare that share before and after a dated rules change."
    /**
     * Sections that cite a reference set linkTitle and linkURL together, and the rest keep both at
     * their null defaults, so a link can be drawn only for sections that set one. The third
     * section works a number: going from 8% to 14% is 6 points, and 6 ÷ 8 = 0.75, which is the
     * "about 75%" rise it quotes.
     */
    val timelineMethodologySections: List<MethodologySection> =
        listOf(
            MethodologySection(
                "The two windows",
                "Each event is scored by comparing the 28 days before it against 28 days after, so both sides carry the same weight. The exact dates and the number of armies in each window are shown on every measured event, so you can see what a number rests on."
            ),
            MethodologySection(
                "The skipped week",
                "The first seven days after a change are counted on neither side. Nobody has rebuilt a list yet, and it is also when players reopen existing rosters to pick up new points — which would otherwise look like fresh armies appearing and make a change seem to cause movement it had not yet had time to cause."
            ),
            MethodologySection(
                "Points, not percent",
                "A faction going from 8% of armies to 14% has gained 6 percentage points. It has not gained 6% — as a proportion of where it started that is a rise of about 75%. Everything here is in points to avoid that ambiguity.",
                linkTitle = "Percentage point",
                linkURL = "https://en.wikipedia.org/wiki/Percentage_point"
            ),
            MethodologySection(
                "The ± range",
                "Reported armies are a sample of what people actually play, so any measured shift carries uncertainty. The ± figure, drawn as the softer band behind each bar, is the range the true shift most likely falls in — 95 times out of 100. A wide band means the shift is real but its size is loosely pinned down.",
                linkTitle = "Confidence interval",
                linkURL = "https://en.wikipedia.org/wiki/Confidence_interval"
            ),
            MethodologySection(
                "Why an event can show nothing",
                "A faction is only listed when its whole range sits on one side of zero — when even the cautious end of the estimate agrees something moved. Most events move nothing that clearly, and “measured, and nothing moved” is a real result rather than missing data.",
                linkTitle = "Statistical significance",
                linkURL = "https://en.wikipedia.org/wiki/Statistical_significance"
            ),
            MethodologySection(
                "Why a game system can show nothing",
                "Smaller game systems report too few armies for any shift to clear that bar. With forty armies a month, a faction would have to swing by ten points before we could tell it apart from chance — so those events report that they cannot be measured rather than guessing.",
                linkTitle = "Sample size",
                linkURL = "https://en.wikipedia.org/wiki/Sample_size_determination"
            ),
            MethodologySection(
                "Events measured together",
                "Two changes landing within a fortnight cannot be told apart in the data, so they are scored once and both are named. Attributing the same movement to each separately would double-count one shift."
            ),
            MethodologySection(
                "Events never measured",
                "Previews, pre-orders and reveals are listed for context but carry no numbers. An announcement cannot change the armies people have already built, so any movement around one is coincidence wearing a headline."
            )
        )

    /**
     * Title and intro for the unit graph methodology sheet. The intro maps the visuals to the
     * measures: size is centrality, colour is cluster and thickness is pair frequency.
     */
    const val unitGraphMethodologyTitle       = "How this graph is calculated"
    const val unitGraphMethodologyIntro       = "This co-occurrence network is built from real army lists loaded into Forces by players. Each node is a unit; each edge means the two units appeared in the same army. Node size is centrality, node colour is the cluster it belongs to, and edge thickness is how often the pair is played together."
    /**
     * These sections give formulas as prose and compute nothing. For example, weighted
     * co-occurrence of 3 and 2 copies is min(3, 2) = 2, and P(B | A) with 200 shared armies out of
     * 400 running A is 200 ÷ 400 = 0.5. The thresholds quoted, such as 10 for strong edges, must
     * be kept in line with the graph code by hand.
     */
    val unitGraphMethodologySections: List<MethodologySection> =
        listOf(
            MethodologySection(
                "Co-occurrence (binary)",
                "How many armies contain both units. A simple count — if 200 armies run Unit A and Unit B together, the co-occurrence is 200. This is what the “min. shared armies” slider filters on."
            ),
            MethodologySection(
                "Weighted co-occurrence",
                "Accounts for how many copies players take. An army with 3× Plague Marines and 2× Rhinos contributes weight 2 — the minimum of the two counts — signalling a stronger bond than a single copy of each. This is what powers PageRank and community detection."
            ),
            MethodologySection(
                "Conditional probability",
                "Given that an army contains Unit A, what share of those armies also contain Unit B? P(B | A) = co-occurrence(A, B) ÷ armies(A). A high value means the pairing is practically standard: if you run A, you almost certainly run B."
            ),
            MethodologySection(
                "PMI (surprise factor)",
                "Pointwise Mutual Information measures whether two units appear together more than chance predicts: PMI = log( P(A, B) ÷ (P(A) × P(B)) ). Zero means exactly as often as coincidence would produce. High PMI reveals hidden synergies — pairs that aren't universally popular but are strongly correlated among the players who use them."
            ),
            MethodologySection(
                "Synergy score",
                "Pairings are ranked by conditional probability × PMI, which corrects for popularity: a unit in most armies isn't a synergy, it's a staple. Before blending, each conditional probability is shrunk toward its typical rate in proportion to sample size, so a pairing seen in one or two armies can't outrank one backed by dozens just because it looked perfect on a tiny sample."
            ),
            MethodologySection(
                "PageRank (node size)",
                "Borrowed from Google's search algorithm. PageRank distributes a fixed score of 1.0 across the graph, and a unit's share grows with how many well-connected units link to it — so it finds the units that bridge different archetypes rather than merely the popular ones. Because that budget is fixed, the raw number depends on how many units are in the graph; the drawing compares each unit against the graph's own average, and scales area rather than radius, so a small faction and a large one are read the same way."
            ),
            MethodologySection(
                "Community detection (node colour)",
                "The graph is filtered to strong connections (weighted co-occurrence of 10 or more), then connected components are found. Each component is a natural “army archetype” — a set of units that travel together across many different players' lists."
            ),
            MethodologySection(
                "Layout",
                "Positions come from a force-directed simulation: connected units attract, all units repel, and the whole cloud is pulled toward the centre. It runs from a fixed starting spiral with no randomness, so the same data always draws the same picture. Distance on screen is a consequence of those forces — read which units cluster together, not how far apart two of them happen to sit."
            ),
            MethodologySection(
                "What this can't tell you",
                "Co-occurrence is not causation, and none of it is win rate. These are the armies players chose to build, so the graph describes what is popular and what is habitually played together — not what wins. Small factions and recently-released units have thin samples, which the slider exists to let you filter out."
            )
        )

    // ── Army Timeline ─────────────────────────────────────────────────────────
    // Timeline-specific copy

    const val metaOverTimeTitle               = "META OVER TIME"
    /**
     * Subtitles for the two metrics of the over-time chart. Both are monthly shares, one of
     * reported armies and one of tournament podiums.
     */
    const val metaOverTimePopularitySubtitle  = "Faction share of reported armies, by month"
    const val metaOverTimePodiumsSubtitle     = "Faction share of tournament podiums, by month"
    /**
     * The podium chart needs at least two months of synced events, and this text states that
     * requirement for users.
     */
    const val metaOverTimePodiumsEmpty        = "Not enough tournament history yet — the podium chart needs at least two months of synced events."
    const val metaMetricPopularity            = "Popularity"
    const val metaMetricPodiums               = "Podiums"

    // ── Tournament Trends ─────────────────────────────────────────────────────
    // Recent tournament results.

    const val tournamentMonthlyMoversTitle    = "Monthly Movers"
    /**
     * Monthly movers also need two full months of history. The Rising and Falling labels head the
     * two lists.
     */
    const val tournamentMonthlyMoversEmpty    = "Not enough history yet — a trend needs two full months of synced tournaments."
    const val tournamentRisingLabel           = "Rising"
    const val tournamentFallingLabel          = "Falling"
    const val tournamentRecentPodiumsTitle    = "Recent Podiums"

    /**
     * The number of days is passed in, so the text follows whatever window is used. For example 30
     * gives "Top-2 finishes from the last 30 days".
     */
    fun tournamentRecentPodiumsSubtitle(days: Int): String = "Top-2 finishes from the last $days days"
    const val tournamentRecentPodiumsEmpty    = "No podium finishes synced for this filter yet."

    /**
     * Picks an ordinal suffix for a finishing place. 1, 2 and 3 map to their own strings, and
     * other values get "th", so 4 gives "4th".
     */
    fun tournamentPlacingLabel(placing: Int): String = when (placing) {
        1 -> "1st"
        2 -> "2nd"
        3 -> "3rd"
        else -> "${placing}th"
    }

    // ── Power Tools ───────────────────────────────────────────────────────────

    const val featurePowerToolsTitle          = "Power Tools"
    /**
     * Description for the Power Tools card. It names two tools and ends with "and more".
     */
    const val featurePowerToolsDescription    = "Name generators, errata alerts and more."

    // ── Experimental Features ─────────────────────────────────────────────────
    // Features still under active development.
    const val experimentalAiSummariesTitle              = "AI Summaries"
    /**
     * Experimental AI features: one for summaries of rosters and units, one for turn-by-turn
     * gameplans.
     */
    const val experimentalAiSummariesDescription        = "Plain-language summaries of rosters and units."
    const val experimentalAiGameplansTitle              = "AI Gameplans"
    const val experimentalAiGameplansDescription        = "Turn-by-turn battle plans for your list."

    // ── Unit Thumbnails ───────────────────────────────────────────────────────
    // Unit images and banners
    const val experimentalUnitThumbnailsTitle           = "Unit Thumbnails"
    /**
     * Thumbnail feature copy. The search action finds images on the web, as the description says,
     * as an alternative to the user's own photos.
     */
    const val experimentalUnitThumbnailsDescription     = "Your own photos, or ones found on the web."
    const val searchForThumbnailsAction                 = "Search for Thumbnails"
    /**
     * Title and row label for general settings. The row label names the screen that opens from it.
     */
    const val generalSettingsTitle = "General"
    const val generalSettingsRowLabel = "General Settings"
    const val unitThumbnailsSectionTitle                = "Unit Thumbnails"
    const val thumbnailDisplayStyleTitle                = "Display style"
    const val thumbnailDisplayStyleDescription          = "Choose how unit thumbnails are displayed in the force list."
    /**
     * Accessibility label for the display-mode control, and the names of its three modes. Only
     * compact and regular have switch-to labels.
     */
    const val a11yDisplayModeButton = "Display mode"
    const val displayModeRegular = "Regular"
    const val displayModeCompact = "Compact"
    const val displayModeColumns = "Columns"
    const val displayModeSwitchToCompact = "Compact mode"
    const val displayModeSwitchToRegular = "Regular mode"
    /**
     * Builds a toggle title from a stat label passed in as given. For example "Mv" gives "Display
     * Mv in unit row".
     */
    fun statPreviewRowTitle(statLabel: String): String = "Display $statLabel in unit row"
    /**
     * Size and alignment settings for thumbnails. Each is a title/description pair, like the
     * display style pair above.
     */
    const val thumbnailSizeTitle                        = "Size"
    const val thumbnailSizeDescription                  = "Choose the size of unit thumbnails."
    const val thumbnailAlignmentTitle                   = "Alignment"
    const val thumbnailAlignmentDescription             = "Choose how images are aligned within thumbnails."

    // ── Unit stat display ─────────────────────────────────────────────────────

    const val feelNoPainStatTitle                       = "Feel No Pain"
    /**
     * Long and short forms of one stat. The short form is capitals so it matches the other
     * abbreviated stat headers.
     */
    const val feelNoPainStatShortTitle                  = "FNP"

    const val wardSaveStatTitle                         = "Ward Save"
    /**
     * Ward save in long and short forms, following the same pattern as Feel No Pain.
     */
    const val wardSaveStatShortTitle                    = "WARD"

    // Ability labels used by the AoS 4e ability cards.
    const val aos4eAbilityActivated                     = "Activated"
    /**
     * Ability type labels for the ability cards. Each names a kind of ability that a card can be
     * tagged with.
     */
    const val aos4eAbilityPassive                       = "Passive"
    const val aos4eAbilityPrayer                        = "Prayer"
    const val aos4eAbilitySpell                         = "Spell"
    const val aos4eAbilityCommand                       = "Command"
    const val aos4eAbilityFate                          = "Fate"
    /**
     * Labels for the value an ability costs or needs. Casting and chanting differ by ability type,
     * and command points are a cost.
     */
    const val aos4eCastingValue                         = "Casting Value"
    const val aos4eChantingValue                        = "Chanting Value"
    const val aos4eCommandPoints                        = "Command Points"

    /**
     * Experimental themes card. The description names some of the new themes it adds.
     */
    const val experimentalEnhancedThemesTitle           = "Enhanced Themes"
    const val experimentalEnhancedThemesDescription     = "Dynamic backgrounds and new themes including Chaos Gods and synthwave"
    /**
     * Swatches offer curated colour sets or the user's own tints. The locked notice below explains
     * how the two options exclude each other.
     */
    const val colorSwatchesTitle                        = "Color Swatches"
    const val colorSwatchesDescription                  = "Pick a curated set of primary, secondary and tertiary colors, or use your own tints."

    // Synthetic swatch entry that exposes the user's own color tints.
    const val colorSwatchCustomLabel                    = "Custom"
    /**
     * Subtitle for the Custom entry, telling it apart from the curated swatches listed next to it.
     */
    const val colorSwatchCustomSubtitle                 = "Your tints"

    // Shown when the custom tints are edited while a curated swatch is selected.
    fun colorSwatchLockedNotice(swatchName: String): String =
        "Custom tints are off while the $swatchName swatch is selected. Choose Custom to edit your own colors."

    // ── Desktop Early Access ──────────────────────────────────────────────────
    const val experimentalDesktopClientsTitle            = "Desktop Apps"
    /**
     * Early-access card for the desktop apps. It names the two desktop platforms.
     */
    const val experimentalDesktopClientsDescription      = "Native macOS and Windows apps."
    // Import from pasted text.
    const val experimentalTextImportTitle                = "Import from Text"
    /**
     * Text import card. Its description names the three export sources the import accepts.
     */
    const val experimentalTextImportDescription          = "Paste a list from the GW app, NewRecruit or ListForge."

    // ── Feature flags ─────────────────────────────────────────────────────────
    // Flags the server has switched on for this app version and account.

    const val featureFlagsTitle                          = "Feature Flags"
    /**
     * The description says flags are temporary and differ by app version and account, so an empty
     * list is expected, and featureFlagsEmpty covers that case.
     */
    const val featureFlagsDescription                    = "Features the server has switched on for this app version and account. Flags are temporary — each one disappears once its feature ships to everyone."
    const val featureFlagsEmpty                          = "No flags are switched on for this build."
    const val featureFlagsRefresh                        = "Refresh"
    const val featureFlagsLastChecked                    = "Last checked"
    /**
     * Lower-case because it is the value shown after featureFlagsLastChecked when no check has
     * happened, not a heading of its own.
     */
    const val featureFlagsNeverChecked                   = "never"
    /**
     * State words for each flag row.
     */
    const val featureFlagOn                              = "On"
    const val featureFlagOff                             = "Off"
    const val privacySettingsTitle                       = "Privacy"
    /**
     * Privacy toggle. Its description lists both what is sent and what is never sent, and it must
     * stay true to whatever the upload code actually sends.
     */
    const val privacyShareAnonymousDataTitle             = "Share anonymous data"
    const val privacyShareAnonymousDataDescription
        = "Helps improve Forces by sharing anonymous army lists and game results (win/loss, scores, factions, mission, game system). Your notes, opponents' names, locations and photos are never sent."
    /**
     * Setting with a title only and no description line, unlike most settings here.
     */
    const val disableStickyHeadersTitle                  = "Disable sticky headers"
    /**
     * The description sets the rule that only new rosters use JSON and existing .ros files keep
     * their format, so switching the option leaves saved files as they are.
     */
    const val experimentalJsonRosterFormatTitle          = "Save rosters as JSON"
    const val experimentalJsonRosterFormatDescription
        = "New rosters save as .json (NewRecruit-compatible) instead of .ros (XML). JSON parses faster on open and save. Existing .ros rosters keep saving as .ros."
    /**
     * Toggle for showing child selections under units in the Force List.
     */
    const val experimentalShowChildSelectionsTitle       = "Show unit child selections"
    const val experimentalShowChildSelectionsDescription = "Shows unit child selections in the Force List of a roster."

    // ── Onboarding ────────────────────────────────────────────────────────────
    const val welcomeNewAccountTitle       = "Welcome to Forces!"
    /**
     * Welcome message after sign-up. It tells the user to sign in on other devices to get sync.
     */
    const val welcomeNewAccountDescription = "Your account has been created. Sign in on your other devices to keep everything in sync."

    /**
     * Desktop early-access badge and splash subtitle. The subtitle says viewing works and editing
     * is still to come.
     */
    const val desktopEarlyAccess          = "EARLY ACCESS"
    const val desktopSplashSubtitle       = "Roster viewing is supported. Editing and more features are coming soon."
    /**
     * The %s placeholder takes a date string that the caller has already formatted, for example
     * through String.format, before showing it.
     */
    const val desktopExpiredMessage       = "This early access build expired on %s."
    const val desktopExpiredCta           = "Please download an updated version of Forces for Desktop to continue viewing rosters."
    /**
     * Title and body for the expired-build screen, shown together with the call to action above.
     */
    const val desktopExpiredTitle         = "Build Expired"
    const val desktopExpiredBody          = "This early access build is no longer active."
    const val desktopDidYouKnow           = "Did you know?"
    /**
     * Buttons on the desktop start screen and the text shown when there are no recent files.
     */
    const val desktopNewButton            = "New"
    const val desktopOpenButton           = "Open…"
    const val desktopNoRecentFiles        = "No recent files"
    const val desktopImportButton         = "Import…"
    /**
     * Strings for the desktop text-import dialog. It shows the detected format or an unrecognised
     * notice while the user pastes.
     */
    const val desktopImportDialogTitle           = "Import Roster from Text"
    const val desktopImportDialogPasteHint       = "Paste a roster export from NewRecruit, ListForge, or the GW app…"
    const val desktopImportDialogDetectedFormatLabel = "Detected format:"
    const val desktopImportDialogUnrecognizedFormat = "Not recognized yet"
    const val desktopImportPasteLabel            = "Paste export"
    const val desktopImportFactionLabel          = "Faction Catalogue"
    const val desktopImportFactionPlaceholder    = "Choose the roster's faction"
    const val desktopImportRunButton             = "Import"
    const val desktopImportContinueButton        = "Continue to Editor"
    const val desktopImportFailedTitle           = "Import Failed"
    /**
     * Ends with a space, so the unmatched unit names can be appended directly after it.
     */
    const val desktopImportUnmatchedPrefix       = "Not matched: "
    /**
     * Takes two %d arguments, the matched count first and the total second. String.format with
     * Ints gives, for example, "Matched 7 of 9 units". A non-integer argument makes %d throw
     * IllegalFormatConversionException.
     */
    const val desktopImportMatchedSummaryTemplate = "Matched %d of %d units"
    const val desktopSyncedSignedOutMessage      = "Sign in to sync rosters with your Forces account."
    const val desktopSyncedSignInButton          = "Sign In"
    /**
     * Menu entries for reopening the release notes and the welcome tour.
     */
    const val whatsNew        = "What's New"
    const val welcomeTour     = "Welcome Tour"
    /**
     * Single %d placeholder for the number of days remaining. The noun has no separate singular
     * form.
     */
    const val desktopDaysRemaining = "%d days remaining"

    /**
     * The %s placeholder is a formatted end date, and \n\n starts a second paragraph, so the
     * dialog must keep line breaks.
     */
    const val desktopEarlyAccessDialogBody = "This early access build of Forces for Desktop will stop working on %s.\n\nPlease check for an updated version before then."

    const val desktopEarlyAccessDialogTitle = "Early Access"

    // ── Settings / Abilities ──────────────────────────────────────────────────
    const val settingsAbilityPreviewLength     = "Ability preview length"
    /**
     * Ability preview setting and its five length options. The options range from a collapsed
     * preview to the full text.
     */
    const val settingsAbilityPreviewSummary    = "How much ability and rule text to show before collapsing."
    const val abilityPreviewFull               = "Full"
    const val abilityPreviewCompact            = "Compact"
    const val abilityPreviewShort              = "Short"
    const val abilityPreviewMedium             = "Medium"
    const val abilityPreviewLong               = "Long"

    // ── Pro ───────────────────────────────────────────────────────────────────
    const val forcesPro           = "Forces Pro"
    /**
     * Paywall heading and subtitle. The subscribed line replaces the pitch once Pro is active.
     */
    const val forcesProHeading    = "Unlock Forces Pro"
    const val forcesProSubtitle   = "Get access to powerful features and support continued development"
    const val forcesProSubscribed = "You're subscribed to Forces Pro. Thank you for your support!"
    const val forcesProEverythingIncluded = "Everything Included"
    const val forcesProMessageHeading  = "A Message from Alex"
    const val forcesProMessageSubtitle = "Creator of Forces"
    const val forcesProMessageBody     = "Hi! I built Forces to help manage armies for my favorite hobby. Your Pro subscription helps me continue adding features and supporting the app. Thank you for being part of this journey!"

    // ── Forces system / editor shared strings ─────────────────────────────────
    const val commandModelNone                   = "(None)"
    /**
     * Strings for the dialog that types a number straight into a stepper. The Min and Max hints
     * show its bounds.
     */
    const val stepperEditTitle                   = "Set value"
    const val stepperEditConfirm                 = "Set"
    const val stepperEditMinHint                 = "Min"
    const val stepperEditMaxHint                 = "Max"
    /**
     * Section that offers the mobile apps from desktop or web. The store links follow as separate
     * constants.
     */
    const val settingsDownloadSectionTitle       = "Get Forces on Mobile"
    const val settingsDownloadIOS                = "Download for iOS"
    const val settingsDownloadAndroid            = "Download for Android"
    /**
     * Store and download targets opened by the buttons in this section.
     */
    const val appStoreUrl                        = "https://apps.apple.com/app/idAPP_STORE_ID"
    const val playStoreUrl                       = "https://play.google.com/store/apps/details?id=com.example.forces"
    const val desktopDownloadUrl                 = "https://studio.example/forces-desktop"

    // ── Forces system: game plan ──────────────────────────────────────────────
    const val generateGamePlanMenuLabel                 = "Generate Game Plan"
    /**
     * Names for the AI menu at each level: the full brand label, a short submenu label and the
     * summary item.
     */
    const val aiSummaryMenuLabel        = "AI Summary"
    const val aiActionsMenuLabel        = "Forces AI"
    const val aiSubmenuLabel            = "AI"
    /**
     * The unsupported message lists the supported game systems by name, so adding support for
     * another one means editing this text as well.
     */
    const val gamePlanUnsupportedGameSystemMessage      = "Game Plan Generator is currently only available for Warhammer 40,000 10th Edition, Warhammer 40,000 11th Edition, Age of Sigmar 4th Edition, and Kill Team 3rd Edition rosters."

    /**
     * Scenario picker strings. Label, sheet title, placeholder and section title are separate
     * constants even where the words are the same.
     */
    const val gamePlanScenarioLabel                     = "Scenario"
    const val gamePlanSelectScenarioTitle               = "Select Scenario"
    const val gamePlanSelectScenarioPlaceholder         = "Select a scenario"
    const val gamePlanScenarioSectionTitle              = "Scenario"
    /** Force-size floor below which the AI struggles to produce a useful plan. */
    const val gamePlanSuggestedMinimumPoints        = 500

    /**
     * A getter, so the string is rebuilt on each read. It takes its number from the constant
     * above, so the warning threshold and the text stay in step; with the shown value it reads
     * "under 500 points".
     */
    val gamePlanLowPointsWarning: String
        get() = "This roster is under $gamePlanSuggestedMinimumPoints points. The Game Plan AI works best with a full army list — generated plans may be thin or generic."

    // ── Forces system: enemy army dialog ─────────────────────────────────────
    const val enemyArmyDialogTitle               = "Enemy Army"
    /**
     * Enemy army dialog. The placeholder holds escaped double quotes around two examples, a plain
     * faction name and a detailed description.
     */
    const val enemyArmyInputLabel                = "Describe the enemy army"
    const val enemyArmyInputPlaceholder          = "e.g. \"Orks\" — or add detail: \"infantry-focused, contains Intercessors and Lion El'Jonson\""
    /**
     * Explains that quick picks only fill in the name, and that the user can keep typing to add
     * detail to the free-text field.
     */
    const val enemyArmyQuickSelectHint           = "Tapping an army below fills in the name — keep typing to add detail like key units or playstyle."

    // ── Forces system: export ─────────────────────────────────────────────────
    const val exportRosterMenuLabel          = "Export Roster…"
    /**
     * Export menu labels and the message shown when a roster can't be prepared for the external
     * builder.
     */
    const val exportSubmenuLabel             = "Export"
    const val shareFileMenuLabel             = "Share File…"
    const val openInListForgeMenuLabel       = "Open in ListForge"
    const val openInListForgeUnavailableMessage = "Couldn't prepare this roster for ListForge."
    /**
     * Export sheet: two formats and three levels of detail. Each level is a title/description
     * pair, going from tournament-minimal to everything.
     */
    const val exportRosterSheetTitle         = "Export Roster"
    const val exportRosterSheetSubtitle      = "Choose a format and how much detail to include"
    const val exportFormatText               = "Text"
    const val exportFormatPdf                = "PDF"
    const val exportRosterCopyAsTextGroup    = "Copy as text"
    const val exportRosterSavePdfGroup       = "Save as PDF"
    const val exportTournamentTitle          = "Tournament"
    const val exportTournamentDescription    = "Unit names, counts, and points only — ideal for tournament submissions"
    const val exportStandardTitle            = "Standard"
    const val exportStandardDescription      = "Units with all selections and upgrades — great for sharing with friends"
    const val exportFullTitle                = "Full"
    const val exportFullDescription          = "Everything: upgrades, weapon profiles, abilities, and notes — for printing"
    /**
     * Status and result messages for the export flow: in progress, failed to load, and copied.
     */
    const val exportGenerating               = "Generating export…"
    const val exportLoadError                = "Unable to load roster for export"
    const val exportCopiedToClipboard        = "Copied to clipboard"
    /**
     * System sheet titles used when sharing or saving the roster PDF.
     */
    const val exportRosterPdfShareTitle      = "Share Army List"
    const val exportRosterPdfSaveDialogTitle = "Export Army List"

    // ── Forces system: export as PDF ──────────────────────────────────────────

    const val exportPdfMenuLabel             = "Export as PDF…"
    /**
     * Progress and failure text for a PDF export, separate from the general export strings.
     */
    const val exportPdfGenerating            = "Building PDF…"
    const val exportPdfError                 = "Couldn't create the PDF. Please try again."

    // Header and footer of an exported roster PDF.

    const val rosterPdfTotalLabel            = "Total"
    /**
     * Labels inside the roster PDF: the points total, the notes heading and the body used when
     * there is nothing to print.
     */
    const val rosterPdfNotesHeading          = "Roster Notes"
    const val rosterPdfEmptyBody             = "This roster has no units to print."

    /**
     * The date comes in already formatted. The footer puts it after two fixed words, and the
     * generated-on line puts it inside a sentence.
     */
    fun rosterPdfFooterLeft(date: String): String = "Forces · Army List · $date"
    fun rosterPdfGeneratedOn(date: String): String = "Generated $date with Forces"

    /**
     * Builds the saved PDF name from the roster name and a date stamp, both inserted as given.
     * "Vanguard" gives "Forces Army List - Vanguard - " followed by the stamp and ".pdf".
     */
    fun rosterPdfFileName(rosterName: String, dateStamp: String): String
        = "Forces Army List - $rosterName - $dateStamp.pdf"

    /**
     * Page numbering. For example 2 and 5 give "Page 2 of 5".
     */
    fun forcesPdfPageLabel(page: Int, total: Int): String = "Page $page of $total"

    // ── Forces system: game plan PDF ──────────────────────────────────────────
    // Exports a generated game plan (mission, strategy, turn-by-turn) as a printable PDF.

    const val exportGamePlanPdfShareTitle           = "Share Game Plan"
    /**
     * Share and save titles plus the document title for a game plan PDF.
     */
    const val exportGamePlanPdfSaveDialogTitle      = "Export Game Plan"
    const val gamePlanPdfDocumentTitle              = "Game Plan"

    /**
     * Section headings of the game plan PDF, listed in the order a plan reads from mission to
     * notes.
     */
    const val gamePlanPdfSectionMission             = "Mission & Deployment"
    const val gamePlanPdfSectionOverallStrategy     = "Overall Strategy"
    const val gamePlanPdfSectionDeployment          = "Deployment"
    const val gamePlanPdfSectionTurnByTurn          = "Turn-by-Turn Plan"
    const val gamePlanPdfSectionUnitRoles           = "Unit Roles"
    const val gamePlanPdfSectionSynergies           = "Synergies"
    const val gamePlanPdfSectionKeyStratagems       = "Key Stratagems"
    const val gamePlanPdfSectionScoring             = "Scoring Strategy"
    const val gamePlanPdfSectionCounterplay         = "Counterplay"
    const val gamePlanPdfSectionNotes               = "Additional Notes"

    // Label/value rows above the section bodies.

    const val gamePlanPdfLabelFaction               = "Faction"
    /**
     * Label/value rows in the plan header.
     */
    const val gamePlanPdfLabelDetachment            = "Detachment"
    const val gamePlanPdfLabelPoints                = "Points"
    const val gamePlanPdfLabelGameSystem            = "Game System"
    const val gamePlanPdfLabelOpponent              = "Opponent"

    /**
     * Mission rows. Secondaries and battle tactics are game-specific terms, so a plan shows
     * whichever rows apply to its game.
     */
    const val gamePlanPdfLabelMission               = "Mission"
    const val gamePlanPdfLabelDeploymentMap         = "Deployment"
    const val gamePlanPdfLabelSecondaries           = "Secondaries"
    const val gamePlanPdfLabelBattleTactics         = "Battle Tactics"

    /**
     * Labels for the two force dispositions in the mission section.
     */
    const val gamePlanPdfLabelYourDisposition         = "Your Disposition"
    const val gamePlanPdfLabelOpponentDisposition     = "Opponent's Disposition"

    // Unit role and turn-phase labels.
    const val gamePlanPdfLabelRole                  = "Role"
    /**
     * Labels inside the unit role and per-turn blocks, one for each game phase plus stratagems.
     */
    const val gamePlanPdfLabelWhenToUse             = "When to Use"
    const val gamePlanPdfLabelMovement              = "Movement"
    const val gamePlanPdfLabelShooting              = "Shooting"
    const val gamePlanPdfLabelCombat                = "Combat"
    const val gamePlanPdfLabelScoring               = "Scoring"
    const val gamePlanPdfLabelStratagems            = "Stratagems"

    // Footer and per-turn heading.
    const val gamePlanShareFooter                   = "Generated with Forces App"

    /**
     * Footer and generated-on line for the plan PDF, built the same way as the roster PDF ones.
     * Turn headings take the turn number, for example 3 gives "Turn 3".
     */
    fun gamePlanPdfFooterLeft(date: String): String = "Forces · Game Plan · $date"
    fun gamePlanPdfGeneratedOn(date: String): String = "Generated $date with Forces"
    fun gamePlanPdfTurnHeading(turn: Int): String = "Turn $turn"

    // Note shown when the 11e mission pack isn't downloaded.

    const val w40k11eMissionDetailsNeedPack         = "Objective-by-objective scoring and mission actions come from the Warhammer 40,000 11th Edition mission pack — download it in Settings → Data."

    /**
     * Builds a markdown paragraph that bolds both disposition names. For example "Vanguard" with
     * "Strike first." and "Bastion" with a blank intent give "Your force disposition is
     * **Vanguard** — Strike first. Your opponent's is **Bastion**."
     */
    fun w40k11eMatrixMissionSummary(
        ownName: String,
        ownIntent: String,
        opponentName: String,
        opponentIntent: String,
    ): String =
        buildString {
            append("Your force disposition is **")
            append(ownName)
            append("**")
            // isNotBlank treats a whitespace-only intent as missing, so no dangling dash is left
            // after the name.
            if (ownIntent.isNotBlank()) {
                append(" — ")
                // trimEnd('.') strips every trailing period, so "Hold the centre." does not end up
                // as "Hold the centre.." when the sentence's own period is added after it.
                append(ownIntent.trimEnd('.'))
            }
            // The fixed text after each clause supplies the period, so both sentences end with
            // exactly one period whether or not their intent was present.
            append(". Your opponent's is **")
            append(opponentName)
            append("**")
            if (opponentIntent.isNotBlank()) {
                append(" — ")
                append(opponentIntent.trimEnd('.'))
            }
            append(".")
        }
    /**
     * The first matching branch wins. Both caps above zero give the combined sentence; for example
     * 5 and 0 give "Up to 5 VP per battle round.", and when neither cap is above zero the result
     * is null so the caller can leave the line out.
     */
    fun w40k11eMatrixVpCaps(roundCap: Int, gameCap: Int): String? = when {
        roundCap > 0 && gameCap > 0 -> "Up to $roundCap VP per battle round, and $gameCap VP over the game."
        gameCap > 0 -> "Up to $gameCap VP over the game."
        roundCap > 0 -> "Up to $roundCap VP per battle round."
        else -> null
    }

    /**
     * The map name is quoted in the message, which points the reader back to the app because the
     * export cannot draw that map.
     */
    fun gamePlanPdfMapUnavailable(mapName: String): String
        = "Deployment map \"$mapName\" isn't available in this export — open the plan in Forces to view it."

    /** File name for a saved game-plan PDF. */
    fun gamePlanPdfFileName(armyFaction: String, dateStamp: String): String
        = "Forces Game Plan - $armyFaction - $dateStamp.pdf"

    // ── Forces system: summary PDF ────────────────────────────────────────────
    // Exports a generated roster or unit AI summary as a printable PDF.

    const val exportSummaryPdfShareTitle             = "Share AI Summary"
    /**
     * Share and save titles and the two document titles for a summary PDF: one for an army and one
     * for a single unit.
     */
    const val exportSummaryPdfSaveDialogTitle        = "Export AI Summary"
    const val rosterSummaryPdfDocumentTitle          = "Army Summary"
    const val unitSummaryPdfDocumentTitle            = "Unit Analysis"

    /**
     * Header label rows for the summary PDF. Roster and Unit are both here so either kind of
     * summary can label its subject.
     */
    const val summaryPdfLabelFaction                 = "Faction"
    const val summaryPdfLabelPoints                  = "Points"
    const val summaryPdfLabelGameSystem              = "Game System"
    const val summaryPdfLabelRoster                  = "Roster"
    const val summaryPdfLabelUnit                    = "Unit"
    /**
     * Body printed when a summary came back empty. It asks the user to generate it again in the
     * app.
     */
    const val summaryPdfEmptyBody                    = "This summary came back empty. Try generating it again in Forces."

    /**
     * The kind is passed in, so one footer serves both summary types. For example "Army Summary"
     * gives "Forces · Army Summary · " followed by the date.
     */
    fun summaryPdfFooterLeft(kind: String, date: String): String = "Forces · $kind · $date"
    fun summaryPdfGeneratedOn(date: String): String = "Generated $date with Forces AI"
    /**
     * File names for the two summary PDFs, built like the roster PDF name: subject and date stamp
     * inserted as given.
     */
    fun rosterSummaryPdfFileName(subject: String, dateStamp: String): String
        = "Forces Army Summary - $subject - $dateStamp.pdf"

    fun unitSummaryPdfFileName(unitName: String, dateStamp: String): String
        = "Forces Unit Analysis - $unitName - $dateStamp.pdf"

    // ── Editor: missing repository ────────────────────────────────────────────
    // Shown when the user opens a roster but the repository isn't downloaded.

    const val editRosterMissingRepositoryTitle   = "Repository Not Downloaded"

    /**
     * Ends with a question, so the dialog needs a yes action that opens Repositories;
     * editRosterGoToRepositoriesButton supplies its label.
     */
    fun editRosterMissingRepositoryMessage(gameSystemName: String): String =
        "The repository for $gameSystemName must be downloaded before editing. Would you like to go to the Repositories screen?"

    // ── Editor: unsupported game system ──────────────────────────────────────
    const val editRosterUnsupportedTitle     = "Editing Not Supported"

    /**
     * Messages that insert the game system name, one for systems that can't be edited and one for
     * systems that aren't supported at all.
     */
    fun editRosterUnsupportedMessage(gameSystemName: String): String = "$gameSystemName does not currently support roster editing."

    fun unsupportedGameSystemMessage(gameSystemName: String): String = "$gameSystemName is not currently supported."
    /**
     * Toast after units are added. For example "Rhino" and 2 give "Added Rhino (2)".
     */
    fun addUnitToast(unitName: String, count: Int): String = "Added $unitName ($count)"
    const val editRosterGoToRepositoriesButton = "Go to Repositories"
    const val unsupportedGameSystemTitle = "Not Supported"

    // ── Editor: catalogue update ─────────────────────────────────────────────

    const val repositoryPublishedOn = "Published"
    const val repositoryUpdateAvailableTitle = "A newer version is available"
    const val repositoryUpdateNewerDataTitle = "Newer data files are available"
    const val repositoryUpdateBranchAvailable = "Update to get the latest data files."
    const val repositoryUpdateNowAction = "Update now"
    const val repositoryUpdateWhatChangedAction = "What changed"
    const val repositoryUpdateDismiss = "Dismiss"
    const val repositoryUpdatingData = "Updating data files…"
    /**
     * Explains why Next is held back during an update: the roster is built from the new data, so
     * moving on earlier would use the old files.
     */
    const val repositoryUpdateNextWaits = "Next continues once the new data is in, so your roster is built from it."
    const val repositoryUpdateWaitingButton = "Waiting for update…"
    const val repositoryUpToDate = "Up to date"
    const val repositoryUpdateFailed = "The update didn't finish. Try again, or update it from Repositories."
    /**
     * Singular only for exactly 1. For example 1 gives "Your data is 1 day out of date." and 4
     * gives "...4 days out of date."
     */
    fun repositoryUpdateDaysBehind(days: Int): String =
        if (days == 1) "Your data is 1 day out of date." else "Your data is $days days out of date."
    /**
     * Two ways to describe an update: by a numbered release with its version, or by the latest
     * data files with only a publish date. The last form adds that the files came after the last
     * release.
     */
    fun repositoryUpdateReleasePublished(version: String, date: String): String = "$version was published on $date."
    fun repositoryUpdateReleaseAvailable(version: String): String = "$version is available."
    fun repositoryUpdateBranchPublished(date: String): String = "The latest files were published on $date."
    fun repositoryUpdateBranchPublishedAfterRelease(date: String): String =
        "The latest files were published on $date, after the last numbered release."
    /** Progress label while updating to a version. */
    fun repositoryUpdatingToVersion(version: String): String = "Updating to $version…"
    /**
     * Choices offered when editing isn't supported: view the supported list, or open the roster
     * anyway.
     */
    const val editRosterViewSupportedButton = "View Supported"
    const val editRosterOpenAnywaysButton   = "Open Anyways"

    // ── Editor: discard changes ──────────────────────────────────────────────
    // Shown when the user taps back with unsaved changes.
    const val discardChangesTitle            = "Discard changes?"
    /**
     * Discard dialog. The cancel button is worded "Keep editing" so backing out of the dialog is
     * clearly the safe choice.
     */
    const val discardChangesMessage          = "Any unsaved changes will be lost."
    const val discardChangesConfirm          = "Discard"
    const val discardChangesCancel           = "Keep editing"

    // ── Repository manager / Settings → Data ──────────────────────────────────
    const val reinstallRepositoryAction      = "Reinstall"

    /**
     * The game system name is shown in escaped quotes. The message promises that rosters are
     * unaffected because only the downloaded copy is replaced.
     */
    fun reinstallRepositoryMessage(gameSystemName: String): String =
        "Your existing copy of \"$gameSystemName\" will be deleted and re-downloaded. Your rosters will not be affected."
    const val reinstallRepositoryTitle       = "Reinstall repository?"
    const val reinstallRepositoryConfirm     = "Reinstall"
    const val reinstallRepositoryCancel      = "Cancel"
    /**
     * Title for the notice that follows a points refresh. The message function below supplies its
     * body.
     */
    const val pointsRefreshedTitle           = "Points updated"
    /**
     * Builds the repricing notice from a count and two revision labels. For example 3, "12" and
     * "14" give "3 selections repriced to match catalogue revision 12 to 14. Save to keep the new
     * points."
     */
    fun pointsRefreshedMessage(count: Int, fromRevision: String, toRevision: String): String {
        // Only a count of exactly 1 uses the singular "selection".
        val units = if (count == 1) "1 selection" else "$count selections"
        // Branch order matters. Both labels blank gives generic wording, a non-blank from-label
        // that differs from the to-label gives the range, and any other case, such as equal labels
        // or a blank from-label, names only the to-label.
        val revisions = when {
            fromRevision.isBlank() && toRevision.isBlank() -> "the installed catalogue"
            fromRevision.isNotBlank() && fromRevision != toRevision -> "catalogue revision $fromRevision to $toRevision"
            else -> "catalogue revision $toRevision"
        }
        // The closing sentence tells the user that repricing is not persisted until the roster is
        // saved.
        return "$units repriced to match $revisions. Save to keep the new points."
    }

    /**
     * Downgrade action and the two lists it offers: numbered releases and recent commits.
     */
    const val downgradeRepositoryAction      = "Downgrade"
    const val downgradeReleasesHeader        = "Previous releases"
    const val downgradeCommitsHeader         = "Recent commits"

    /** Repository-row badge shown when an update is available. */
    const val updateAvailableToVersion = "Update available: %s"

    /** Badge when the newer data has no version label. */
    const val updateAvailableNewData = "Update available: newer data files"
    /**
     * Status strings for the version list: loading, empty, and a badge marking the installed
     * version.
     */
    const val downgradeLoading               = "Loading versions…"
    const val downgradeEmpty                 = "No previous versions found."
    const val downgradeInstalledBadge        = "Installed"
    const val downgradeConfirmTitle          = "Switch version?"

    /**
     * The version label is inserted as given. The message also warns that the newest data will be
     * offered again as an update after the switch.
     */
    fun downgradeConfirmMessage(gameSystemName: String, versionLabel: String): String =
        "Your existing copy of \"$gameSystemName\" will be replaced with $versionLabel. Your rosters will not be affected. The Repositories screen will offer the newest data again as an update."
    const val downgradeConfirm               = "Switch"
    const val downgradeCancel                = "Cancel"

    // ── Button labels ─────────────────────────────────────────────────────────
    const val buttonOk                       = "OK"
    /**
     * Shared button labels. Screens that need a different wording define their own constants
     * instead.
     */
    const val buttonCancel                   = "Cancel"
    const val buttonClear                    = "Clear"
    const val buttonClearAll                 = "Clear all"
    const val buttonDone                     = "Done"

    // ── Research: faction filter ──────────────────────────────────────────────

    const val researchFactionFilterTitle     = "Factions"
    /**
     * Faction filter strings. There is one empty text for no catalogues at all and another for a
     * search that matches nothing.
     */
    const val researchFactionFilterSearchPlaceholder = "Find a faction"
    const val researchFactionFilterEmpty     = "No catalogues available"
    const val researchFactionFilterNoMatches = "No factions match"
    /**
     * Filter toggles that hide two categories of units, labelled by the names shown here.
     */
    const val researchHideLegendsFilterLabel = "Hide Legends"
    const val researchHideCrucibleFilterLabel = "Hide Crucible"
    /**
     * Sort control and its two keys, name and cost.
     */
    const val researchSortLabel = "Sort"
    const val researchSortByName = "Name"
    const val researchSortByCost = "Cost"

    /**
     * Singular only for exactly 1. For example 1 gives "1 unit" and 0 gives "0 units".
     */
    fun researchFactionUnitCount(count: Int): String = if (count == 1) "1 unit" else "$count units"
    /**
     * A selected count of 0 means no filter, so the summary says "All factions". For example 0 and
     * 12 give "All factions · 12 results", and 2 and 1 give "2 selected · 1 result".
     */
    fun researchFactionFilterSummary(selected: Int, results: Int): String {
        val resultsText = if (results == 1) "1 result" else "$results results"
        return if (selected == 0) "All factions · $resultsText" else "$selected selected · $resultsText"
    }

    // ── Research: useless knowledge ───────────────────────────────────────────

    const val uselessKnowledgeControlledByTheme = "Controlled by current Theme"

    // ── Synergies panel ───────────────────────────────────────────────────────

    const val synergiesEmptyMessage          = "No suggestions yet — keep building."

    /**
     * Tells the user how many more units are needed before suggestions appear. For example 1 gives
     * "Add 1 more unit to see suggestions."
     */
    fun synergiesBelowMinimumMessage(unitsNeeded: Int): String {
        val unitWord = if (unitsNeeded == 1) "unit" else "units"
        return "Add $unitsNeeded more $unitWord to see suggestions."
    }

    // ── Leaders ───────────────────────────────────────────────────────────────

    const val leadersSectionTitle            = "Leaders"
    /**
     * Section titles for leader and support attachments, with a subtitle that limits leader
     * choices to this force.
     */
    const val supportSectionTitle            = "Support"
    const val leadersSectionSubtitle         = "Attach Characters from this force"

    /**
     * Takes one string of names that the caller has already joined, so the separator between names
     * is decided outside this object.
     */
    fun ledByLabel(names: String): String = "Led by $names"
    fun leadsLabel(name: String): String = "Leads $name"
    fun attachedElsewhereLabel(unitName: String): String = "Attached to $unitName"

    // ── Sticky section headers ────────────────────────────────────────────────
    // Sections labelling the rosters on the Compose tab.
    const val syncedRostersSectionTitle      = "Synced"
    /**
     * Two titles for the local roster section, chosen by sign-in state. "Local" sets it apart from
     * the Synced section, and "Rosters" is used when it stands alone.
     */
    const val localRostersSectionTitleSignedIn  = "Local"
    const val localRostersSectionTitleSignedOut = "Rosters"

    // ── Army Timeline: milestones ─────────────────────────────────────────────
    // Copy for the events that moved a faction's popularity.

    const val metaMilestoneMeasuringLabel = "MEASURING"
    /**
     * Shown while a milestone's after-window is still open. It is paired with the MEASURING label
     * and the days-left count.
     */
    const val metaMilestoneResultsPending = "Results once the window closes"

    /**
     * Info prompt for the skipped adoption days. metaMilestoneAdoptionLagNote supplies the answer.
     */
    const val metaMilestoneAdoptionLagInfoLabel = "Why aren't the first days counted?"

    /**
     * Strings for announcements, which carry no measurement. The note gives the reason, which the
     * timeline methodology also states.
     */
    const val metaMilestoneNotMeasuredLabel = "Not measured"
    const val metaMilestoneAnnouncementNote = "An announcement can't change what people have already built, so it carries no measurement."
    const val metaMilestoneAnnouncementInfoLabel = "Why isn't this measured?"
    const val metaMilestoneConfidenceChip = "95% confidence"
    const val metaMilestoneFactsInfoLabel = "How was this measured?"

    /**
     * Headings and explainer for the two measures of a milestone. The finishing note states its
     * own inclusion rules: events of 8 or more players with complete results.
     */
    const val metaMilestoneShareSection = "Share of armies"
    const val metaMilestoneFinishingSection = "Finishing position"
    const val metaMilestoneFinishingInfoLabel = "What is finishing position?"
    const val metaMilestoneFinishingNote = "A faction's average finish at tournaments, where 100 is winning and 0 is last. Only individual events of 8 or more players with complete results count, and the bar is corrected for testing every faction at once, so it takes a real shift to clear it."
    /**
     * Results shown when nothing cleared the bar, one for share and one for finishing position.
     * "Nothing moved" is meant as a result, not as missing data.
     */
    const val metaMilestoneNoShareShift = "No faction's share moved more than normal variation."
    const val metaMilestoneNoFinishShift = "No faction finished better or worse than chance explains."
    const val metaMilestoneChartLegend = "Solid bar is the measured shift; the soft band is the 95% confidence range."

    /**
     * Singular only for exactly 1. For example 1 gives "1 day left" and 5 gives "5 days left".
     */
    fun metaMilestoneDaysLeft(days: Int): String
        = if (days == 1) "1 day left" else "$days days left"

    /**
     * Prefixes the shared lag reason with a lead-in and a dash. The reason already ends with a
     * period, so the note needs no closing punctuation of its own.
     */
    fun metaMilestoneAdoptionLagNote(includesTournaments: Boolean): String =
        "The days right after a change aren't counted — ${metaMilestoneLagReason(includesTournaments)}"

    /**
     * The tournament variant adds two reasons before the shared one, and both variants end in the
     * same clause, so the note and the facts detail read alike.
     */
    fun metaMilestoneLagReason(includesTournaments: Boolean): String =
        if (includesTournaments) "lists lock at registration, many events still play the old rules, and nobody has rebuilt a list yet."
        else "nobody has rebuilt a list yet."

    /**
     * Milestone dates arrive already formatted. The windows chip joins two range strings with the
     * words before and after.
     */
    fun metaMilestoneTookEffect(date: String): String = "Took effect $date"

    fun metaMilestoneWindowsChip(before: String, after: String): String = "$before before vs $after after"
    /**
     * Prints raw counts. The Forces-lists and players chips below pass their counts through
     * grouped for separators.
     */
    fun metaMilestoneArmiesChip(before: Int, after: Int): String = "$before → $after armies"
    /**
     * For example 12500 and 9800 give "12,500 → 9,800 Forces lists".
     */
    fun metaMilestoneForcesListsChip(before: Int, after: Int): String =
        "${grouped(before)} → ${grouped(after)} Forces lists"

    /**
     * Joins the two window ranges, an optional skipped-days sentence and the fixed chart legend
     * into one paragraph.
     */
    fun metaMilestoneFactsDetail(beforeRange: String, afterRange: String, lagDays: Int,
                                 includesTournaments: Boolean): String {
        val reason = metaMilestoneLagReason(includesTournaments)
        // lagDays picks the wording. 0 leaves the skipped sentence out, 1 uses the singular, and 7
        // gives " The first 7 days after the change aren't counted — " followed by the reason.
        val skipped = when (lagDays) {
            0 -> ""
            // Each non-empty variant starts with a space, because it follows the period written
            // right after afterRange on the return line.
            1 -> " The first day after the change isn't counted — $reason"
            else -> " The first $lagDays days after the change aren't counted — $reason"
        }
        // The final sentence repeats metaMilestoneChartLegend word for word as literal text, so
        // changing the legend means changing both.
        return "$beforeRange vs $afterRange.$skipped Solid bar is the measured shift; the soft band is the 95% confidence range."
    }

    /**
     * Players chip, grouped the same way as the Forces-lists chip. For example 1200 and 1350 give
     * "1,200 → 1,350 players".
     */
    fun metaMilestonePlayersChip(before: Int, after: Int): String =
        "${grouped(before)} → ${grouped(after)} players"

    /**
     * Insufficient-data note. Its tournament variant adds tournament results to what is lacking.
     */
    fun metaMilestoneInsufficientNote(includesTournaments: Boolean): String =
        if (includesTournaments) "Not enough armies or tournament results to measure this reliably."
        else "Not enough armies reported to measure this reliably."

    // Formats a whole number with comma thousands separators.
    private fun grouped(value: Int): String {
        // Works on the digits of the absolute value, so the sign is added back after grouping.
        val digits = abs(value).toString()
        // Reversing before chunking puts the short group at the front. 1234567 reversed is
        // "7654321", chunked into "765", "432" and "1", joined as "765,432,1" and reversed again
        // as "1,234,567".
        val withCommas = digits.reversed().chunked(3).joinToString(",").reversed()
        // A negative input gets its sign back in front of the grouped digits, so -1500 gives
        // "-1,500".
        return if (value < 0) "-$withCommas" else withCommas
    }

    // ── Recent Rosters ────────────────────────────────────────────────────────
    // Manage the Recent Rosters section on the Compose screen.

    const val recentRostersSectionTitle      = "Most Recent"

    // Synced Rosters offline / error states.
    const val groupSyncedByGameSystemTitle        = "Group synced rosters by game system"
    /**
     * Folder grouping for the Synced section: one expandable folder per game system.
     */
    const val groupSyncedByGameSystemDescription  = "Organizes the Synced section into expandable folders, one per game system."
    /**
     * Status text for synced rosters: empty, loading, error, not yet downloaded, downloading and
     * failed. The error and failure texts tell the user to tap to retry.
     */
    const val syncedRostersEmptyStateMessage = "Rosters you save to your Forces account will appear here."
    const val syncedRostersLoadingMessage    = "Loading your rosters…"
    const val syncedRostersErrorMessage      = "Couldn't load your rosters. Tap to retry."
    const val syncedRostersNotDownloaded     = "Tap to download"
    const val syncedRostersDownloading       = "Downloading…"
    const val syncedRostersDownloadFailed    = "Couldn't download this roster. Tap to try again."

    /**
     * Row marker for a roster whose account-backed local file has changes that haven't
     * reached the account.
     */
    const val syncedRostersOutOfSyncLabel    = "Out of sync — changes couldn't be saved to your Forces account"
    /**
     * Row marker shown when the account copy is newer than the local one. It is the opposite case
     * to the out-of-sync marker above.
     */
    const val syncedRostersUpdateAvailableLabel = "Update available"

    // Synced-roster publishing.
    const val publishSubmenuLabel                   = "Publish"
    /**
     * Publishing menu labels and their confirmations. Copy Link and Unpublish apply once a roster
     * has been published.
     */
    const val syncedRosterPublishMenuLabel          = "Publish"
    const val syncedRosterCopyLinkMenuLabel         = "Copy Link"
    const val syncedRosterUnpublishMenuLabel        = "Unpublish"
    const val syncedRosterLinkCopiedConfirmation    = "Link copied"
    const val syncedRosterPublishedConfirmation     = "Roster published"
    const val syncedRosterPublishFailedMessage      = "Couldn't update this roster's public link. Try again."
    /**
     * Moving a local roster to the account. There are separate messages for general failure and
     * for full storage.
     */
    const val syncedRosterElevateMenuLabel           = "Upload to Synced Rosters"
    const val syncedRosterElevatedConfirmation       = "Roster is now synced with your account"
    const val syncedRosterElevateFailedMessage       = "Couldn't upload this roster. Please try again."
    /**
     * Same text as composeSaveToAccountStorageFullNote, held in two constants, so both must be
     * edited to keep them matching.
     */
    const val syncedRosterElevateQuotaMessage        = "Roster storage is full. Delete a synced roster or upgrade your plan."
    /**
     * Toggle shown while composing. Two notes cover signed-out users and full storage.
     */
    const val composeSaveToAccountToggleTitle         = "Save to my Forces account"
    const val composeSaveToAccountToggleDescription  = "Keeps this roster in sync across your devices."
    /** Shown when the toggle is on but the user is not signed in. */
    const val composeSaveToAccountSignedOutNote      = "Sign in to your Forces account to save rosters to the cloud."
    const val composeSaveToAccountStorageFullNote    = "Roster storage is full. Delete a synced roster or upgrade your plan."
    /**
     * Asked after a roster moves to the account: delete the original file or keep both copies.
     */
    const val syncedRosterElevateKeepLocalTitle      = "Keep local copy?"
    const val syncedRosterElevateKeepLocalMessage    = "This roster is now synced with your account. The original file can be deleted, or kept as a separate local copy."
    const val syncedRosterElevateDeleteLocalButton   = "Delete Original"
    const val syncedRosterElevateKeepLocalButton     = "Keep Both"
    /**
     * Strings for renaming a roster: menu item, sheet title and field placeholder.
     */
    const val rosterSetNameMenuLabel                  = "Set Name"
    const val rosterSetNameSheetTitle                = "Set Roster Name"
    const val rosterSetNamePlaceholder               = "Roster name"
    /**
     * File-info row for synced state. Two values separate in-sync from out-of-sync, as the doc
     * comments on them say.
     */
    const val fileInfoSyncedRowLabel                 = "Synced"
    /** Shown when the local file's content matches what is stored in the account. */
    const val fileInfoSyncedRowValue                 = "Synced with your Forces account"
    /** Shown when the local file has changes the account copy does not have yet. */
    const val fileInfoSyncedOutOfSyncValue           = "Out of sync — recent changes haven't reached your account"

    // "Delete" menu item on a Synced Rosters row, which removes the account copy.
    const val syncedRosterDeleteMenuLabel            = "Delete"

    // Confirmation dialog for that delete.
    const val syncedRosterDeleteConfirmTitle         = "Delete Synced Roster"
    /**
     * Default delete confirmation. The published variant below adds a warning that the link will
     * stop working.
     */
    const val syncedRosterDeleteConfirmMessage       = "This will permanently remove the roster from your account on all devices. Save a local copy first?"

    /**
     * Used instead of [syncedRosterDeleteConfirmMessage] when the roster has a public link,
     * so the user learns that the link stops working before deleting.
     */
    const val syncedRosterDeletePublishedConfirmMessage =
        "This roster is published — deleting it will also remove its public link, and anyone with the link will lose access. This will permanently remove the roster from your account on all devices. Save a local copy first?"
    /**
     * Two buttons for the delete dialog: one saves locally before deleting, the other just
     * deletes.
     */
    const val syncedRosterDeleteSaveLocallyButton    = "Save Locally & Delete"
    const val syncedRosterDeleteButton               = "Delete"

    /**
     * Results of a delete. The save-failed text says nothing was deleted, which holds only if the
     * account delete runs after a local save has succeeded.
     */
    const val syncedRosterDeletedConfirmation        = "Roster deleted from your account"
    const val syncedRosterDeleteFailedMessage        = "Couldn't delete this roster. Please try again."
    const val syncedRosterDeleteSaveFailedMessage    = "Couldn't save a local copy — the roster was not deleted."
    // ── Account plan ───────────────────────────────────────────────
    // Roster storage used against the account plan's limit.
    const val accountStorageTitle                    = "Roster Storage"

    /**
     * Shown when roster storage is used up. Usage and plan labels follow.
     */
    const val accountStorageFullMessage              = "You've used all your roster storage."

    /**
     * Pluralises by limit, not by used. For example 3 and 10 give "3 of 10 rosters used".
     */
    fun accountStorageUsage(used: Int, limit: Int): String
        = "$used of $limit ${if (limit == 1) "roster" else "rosters"} used"

    /**
     * Appends the word plan to the plan's display name, for example "Free" gives "Free plan".
     */
    fun accountStoragePlanLabel(planName: String): String = "$planName plan"

    // ── Repository update alerts ──────────────────────────────────────
    // Push switch for repository update notifications.
    const val repoAlertSubscribeLabel        = "Notify me of updates"
    /**
     * The opposite label for the same switch, shown once the user is subscribed.
     */
    const val repoAlertUnsubscribeLabel      = "Stop update notifications"

    // ── Games tab ─────────────────────────────────────────────────────────────
    const val gamesTabTitle                  = "Games"
    /**
     * Games tab section titles. Games are sorted into not scheduled, upcoming and played.
     */
    const val settingsTitle = "Settings"
    const val gamesUnscheduledSectionTitle   = "Not Scheduled"
    const val gamesUpcomingSectionTitle      = "Upcoming"
    const val gamesMatchupVersusLabel        = "vs"
    const val gamesPlayedSectionTitle        = "Played"
    /**
     * Fallback name for a game row without a title. The empty-state message follows.
     */
    const val gamesUntitledGameLabel         = "Game"
    const val gamesEmptyStateMessage         = "No games yet. Log a game you've played, or plan your next one."

    /**
     * Folder grouping for the Games tab, one folder per game system. Games with no system go into
     * the Other folder.
     */
    const val groupGamesByGameSystemTitle        = "Group games by game system"
    const val groupGamesByGameSystemDescription  = "Organizes each section of the Games tab into expandable folders, one per game system."
    const val gamesUnknownGameSystemFolder       = "Other"

    // ── Game detail: photos ───────────────────────────────────────────────────

    const val photoTagsSectionTitle          = "Tags"
    /**
     * Tag visibility toggle and the photo menu items. There are two platform wordings for saving
     * to the device's photo library.
     */
    const val photoTagsHideLabel             = "Hide tags"
    const val photoTagsShowLabel             = "Show tags"
    const val photoMenuLabel                 = "More"
    const val photoSaveToPhotosLabel         = "Save to Photos"
    const val photoSaveToGalleryLabel        = "Save to Gallery"
    const val photoSaveAsLabel               = "Save As…"
    const val photoSavedConfirmation         = "Photo saved."
    const val photoDeleteLabel               = "Delete Photo"

    /**
     * Confirmation text shown before a photo is removed from the game on every device.
     */
    const val photoDeleteConfirmTitle        = "Delete this photo?"
    /**
     * The delete message says removal reaches other devices at their next sync, not at once.
     */
    const val photoDeleteConfirmMessage      = "It will be removed from this game on every device the next time they sync."
    const val photoSaveFailedMessage         = "Couldn't save the photo."
    const val photoTagsEmptyHint             = "Tag this photo so you can tell your shots apart."
    /**
     * Tagging is a Pro feature. The empty hint is shown before the first tag is added.
     */
    const val photoTagsProRequiredTitle      = "Forces Pro Required"
    const val photoTagsProRequiredMessage    = "Tagging photos requires a Forces Pro subscription."
    /**
     * Fixed photo tags: deployment, five battle rounds, final board, two army views and the
     * scoresheet. Longer games would need more round tags.
     */
    const val photoTagDeployment             = "Deployment"
    const val photoTagRound1                 = "Battle Round 1"
    const val photoTagRound2                 = "Battle Round 2"
    const val photoTagRound3                 = "Battle Round 3"
    const val photoTagRound4                 = "Battle Round 4"
    const val photoTagRound5                 = "Battle Round 5"
    const val photoTagFinalBoard             = "Final Board"
    const val photoTagMyArmy                 = "My Army"
    const val photoTagOpponentArmy           = "Opponent's Army"
    const val photoTagScoresheet             = "Scoresheet"

    // ── Live game card ────────────────────────────────────────────────────────

    const val liveGameCardChannelName        = "Game in progress"
    /**
     * Channel name and description, the text a user sees when managing notifications about a game
     * in progress.
     */
    const val liveGameCardChannelDescription = "The score of the game you're playing, kept up to date on your lock screen."
    /**
     * Separator with a space on each side, used to join parts of the live card.
     */
    const val liveGameCardSeparator          = " · "

    /**
     * Shows an en dash for a missing score. For example "Me", null, 4 and "Them" give "Me – – 4
     * Them".
     */
    fun liveGameCardScoreLine(myName: String, myScore: Int?, opponentScore: Int?,
                              opponentName: String): String =
        "$myName ${myScore ?: "–"} – ${opponentScore ?: "–"} $opponentName"

    /**
     * Compact score with no spaces. For example 12 and null give "12–".
     */
    fun liveGameCardChipText(myScore: Int?, opponentScore: Int?): String =
        "${myScore ?: "–"}–${opponentScore ?: "–"}"
    /**
     * A null total gives the bare round. For example "Round", 2 and null give "Round 2", and with
     * 5 it is "Round 2 / 5".
     */
    fun liveGameCardRoundLine(roundLabel: String, round: Int, totalRounds: Int?): String =
        if (totalRounds == null) "$roundLabel $round" else "$roundLabel $round / $totalRounds"
    /**
     * Resource line that uses the same dash fallback for missing values. For example "CP", 3 and
     * null give "CP 3 – –".
     */
    fun liveGameCardResourceLine(abbreviation: String, mine: Int?, theirs: Int?): String =
        "$abbreviation ${mine ?: "–"} – ${theirs ?: "–"}"
    /**
     * Countdown for an upcoming game. For example 3 gives "In 3 days".
     */
    fun gamesDateInDays(days: Int): String = "In $days days"

    // ── Games tab: read view ──────────────────────────────────────────────────
    const val gamesAddButtonLabel            = "New Game"
    /**
     * Add and edit sheet titles and date labels. "Not scheduled" is used when no date is set.
     */
    const val gamesAddSheetTitle             = "New Game"
    const val gamesEditSheetTitle            = "Edit Game"
    const val gamesDateLabel                 = "Date"
    const val gamesDateNotSetLabel           = "Not scheduled"
    const val gamesYouSectionTitle           = "You"
    const val gamesMyNameLabel               = "Your name"
    /**
     * Two footnotes for the name field: one says the name was saved for next time, the other marks
     * it optional.
     */
    const val gamesMyNameRememberedFootnote  = "Saved for next time."
    const val gamesMyNameOptionalFootnote    = "Optional."
    const val gamesOpponentSectionTitle      = "Opponent"
    const val gamesOpponentNameLabel         = "Opponent"
    const val gamesOpponentFactionLabel      = "Opponent's Faction"
    /**
     * Quick-pick label that offers a list of factions to fill in the opponent's faction field.
     */
    const val gamesOpponentFactionQuickPickLabel = "Choose a faction"
    const val gamesOpponentDiscordLabel      = "Discord"

    const val gamesMessageOnDiscordLabel     = "Message on Discord"

    /**
     * Contact linking actions. There is an error message for a linked contact that can no longer
     * be opened.
     */
    const val gamesLinkContactLabel          = "Link Contact"
    const val gamesViewContactLabel          = "View Contact"
    const val gamesUnlinkContactLabel        = "Unlink"
    const val gamesContactUnavailableMessage = "Couldn't open the linked contact."
    const val gamesRosterLabel               = "Roster"
    /**
     * Roster picker strings. The empty text is scoped to the game's own game system.
     */
    const val gamesRosterNoneLabel           = "No roster"
    const val gamesRosterPickerTitle         = "Choose a roster"
    const val gamesRosterPickerEmpty         = "No rosters for this game system yet."
    /**
     * The date is passed in already formatted and placed after the fixed words.
     */
    fun gamesRosterLastOpened(date: String): String = "Last opened $date"
    const val gamesOutcomeLabel              = "Outcome"
    /**
     * The four outcomes a game can record, including one for unfinished games.
     */
    const val gameOutcomeWin                 = "Win"
    const val gameOutcomeLoss                = "Loss"
    const val gameOutcomeDraw                = "Draw"
    const val gameOutcomeUnfinished          = "Unfinished"
    const val gamesScoreSectionTitle         = "Score"
    const val gamesMyScoreLabel              = "You"
    const val gamesOpponentScoreLabel        = "Opponent"
    const val gamesMissionLabel              = "Mission"
    const val gamesPointsLimitLabel          = "Points"
    const val gamesAddressLabel              = "Address"
    const val gamesOpenInMapsLabel           = "Open in Maps"

    // ── Score tracker ─────────────────────────────────────────────────────────
    // Deliberately few words because the board is used mid-game.

    const val gamesScoreTrackerTitle         = "Score Tracker"
    /**
     * Entry points to the score tracker and the hint shown before scoring has been set up.
     */
    const val gamesScoreOpenTrackerLabel     = "Open score tracker"
    const val gamesScoreSetUpLabel           = "Set up scoring"
    const val gamesScoreNotSetUpHint         = "Pick the mission's scoring rules and track victory points as they're scored."
    const val gamesScoreNotStartedTitle      = "Scoring starts when the game does"
    /**
     * Explains the design behind the tracker: the score is worked out from logged events under the
     * mission's rules, so mistakes can be undone and totals explained.
     */
    const val gamesScoreNotStartedMessage    = "Tap as each point is scored and it's recorded here, under the mission's own rules — what a tactic is worth, how often it can be scored, and where the caps fall. Nothing is a running total you have to trust: the score is worked out from what you logged, so a mistake can be undone and the final number can be explained."
    const val gamesScoreNotStartedHint       = "Press Play above when the game begins — or choose the rules now."
    const val gamesScoreSetupTitle           = "How is this game scored?"
    const val gamesScoreRulesetLabel         = "Rules"
    const val gamesScoreMissionLabel         = "Mission"
    const val gamesScoreMissionNoneLabel     = "No mission"
    const val gamesScoreNoRulesetsHint       = "No scoring rules are available for this game system yet. Track a simple total, or download missions in Settings → Data."
    const val gamesScoreQuickLabel           = "Quick score"
    /**
     * Quick score keeps one running total per player with no caps, unlike the ruleset-based
     * scoring.
     */
    const val gamesScoreQuickHint            = "One running total per player, no caps."
    const val gamesScoreQuickCategoryName    = "Victory Points"
    /**
     * Secondary mission modes. Each hint states its draw and discard rules, so the text has to
     * match the mode's scoring logic.
     */
    const val gamesScoreSecondaryModeLabel   = "Secondary missions"
    const val gamesScoreSecondaryModeFixedLabel = "Fixed"
    const val gamesScoreSecondaryModeTacticalLabel = "Tactical"
    const val gamesScoreSecondaryModeFixedHint = "Pick 2 before the game. They stay active all battle and are never discarded."
    const val gamesScoreSecondaryModeTacticalHint = "Pick the 2 you draw each Command phase. An achieved mission discards; you may also discard one for 1CP."
    const val gamesScoreManualLabel          = "Custom categories"
    /**
     * Custom categories for unsupported games. Each row has a name and a max, and the number of
     * rounds is set separately.
     */
    const val gamesScoreManualHint           = "Name your own categories and caps — for house rules, narrative play or an unsupported game."
    const val gamesScoreManualCategoryPlaceholder = "Category"
    const val gamesScoreManualMaxPlaceholder = "Max"
    const val gamesScoreManualRoundsLabel    = "Rounds"
    const val gamesScoreAddCategoryLabel     = "Add category"
    const val gamesScoreStartLabel           = "Start scoring"
    /**
     * Tab title, ledger heading and undo/redo labels for the tracker.
     */
    const val gamesScoreTabTitle             = "Tracking"
    const val gamesScoreLedgerTitle          = "Ledger"
    const val gamesScoreUndoLabel            = "Undo"
    const val gamesScoreMoreActionsLabel    = "Scoring options"
    const val gamesScoreRedoLabel            = "Redo"
    const val gamesScoreNoEventsLabel        = "Nothing scored yet."
    const val gamesScoreSelectSourceLabel    = "Select…"

    /**
     * Actions on a scoring source: discard, restore and remove. "Discarded" is the state shown
     * after a discard.
     */
    const val gamesScoreDiscardSourceLabel   = "Discard"
    const val gamesScoreDiscardedLabel       = "Discarded"
    const val gamesScoreRestoreSourceLabel   = "Restore"
    const val gamesScoreRemoveSourceLabel    = "Remove"
    const val gamesScoreSourcePickerTitle    = "Select"
    const val gamesScoreSearchPlaceholder    = "Search"
    /**
     * The reset message says both the logged points and the chosen rules are cleared.
     */
    const val gamesScoreResetLabel           = "Reset scoring"
    const val gamesScoreResetConfirmTitle    = "Reset scoring?"
    const val gamesScoreResetConfirmMessage  = "This clears every scored point and the chosen rules for this game."

    /**
     * Prompt to mark a game as being played. There are two bodies, chosen by whether the game is
     * planned or already played.
     */
    const val gamesScoreMarkPlayingTitle     = "Is this game being played?"
    const val gamesScoreMarkPlayingMessagePlanned = "It's marked as not played yet. Mark it as playing to track the score as a live game."
    const val gamesScoreMarkPlayingMessagePlayed = "It's marked as played. Mark it as playing if it's back on the table."
    const val gamesScoreMarkPlayingAction    = "Mark as playing"
    const val gamesScoreOtherLabel           = "Other"
    /**
     * Scorecard column labels. Earned is before caps and Counted is after, and the caps title
     * lists the reductions.
     */
    const val gamesScoreScorecardTitle       = "Scorecard"
    const val gamesScoreEarnedLabel          = "Earned"
    const val gamesScoreCountedLabel         = "Counted"
    const val gamesScoreMaxLabel             = "Max"
    const val gamesScoreTotalLabel           = "Total"
    const val gamesScoreByRoundTitle         = "By round"
    const val gamesScoreCapsTitle            = "Caps applied"
    /**
     * En dash shown for an empty score cell, matching the dash used in the live card lines.
     */
    const val gamesScoreDashLabel            = "–"
    /**
     * Placeholder shown in empty numeric fields.
     */
    const val gamesScoreNumericPlaceholder   = "0"

    // ── Score tracker: tabs ───────────────────────────────────────────────────

    const val gamesTabOverviewTitle          = "Overview"
    /**
     * Tab and explainer headings for the tracker's overview.
     */
    const val gamesScoreHowItWorksTitle      = "How scoring works"

    // ── Force disposition context ─────────────────────────────────────────────
    const val gamesOpponentForceDispositionLabel = "Opponent's Force Disposition"
    /**
     * Labels for each side's disposition, with a placeholder for an opponent who has none set.
     */
    const val gamesMyForceDispositionLabel = "Your Force Disposition"

    /**
     * Title for missions suggested for the chosen disposition pairing.
     */
    const val gamesSuggestedMissionsLabel      = "Missions for this pairing"
    const val rosterEditHideIssuesLabel        = "Hide issues"
    const val rosterEditShowIssuesLabel        = "Show issues"
    const val gamesOpponentForceDispositionNoneLabel = "Not set"
    const val gamesTakePhotoLabel              = "Take Photo"
    // ── Score timeline: cumulative score-over-time scatter plot ───────────────

    const val gamesScoreTimelineTitle        = "Score over time"

    /**
     * Shown when a card has nothing more to give this turn. The achieved heading groups what was
     * scored this round.
     */
    const val gamesScoreGroupSpentLabel      = "Nothing more from this card this turn."
    const val gamesScoreAchievedThisRoundLabel = "Achieved this round"

    /**
     * Timeline legend entry. For example "Me" and 34 give "Me · 34".
     */
    fun gamesScoreTimelineLegend(player: String, score: Int): String
        = "$player · $score"

    /**
     * Uses gamesScoreDeltaLabel for the points. For example "Objective" and 4 give "Objective ·
     * +4".
     */
    fun gamesScoreAchievedSourceLine(name: String, points: Int): String
        = "$name · ${gamesScoreDeltaLabel(points)}"

    /**
     * Singular only for exactly 1. For example 2 gives "2 achieved in earlier rounds".
     */
    fun gamesScoreAchievedEarlierLabel(count: Int): String =
        if (count == 1) "1 achieved in earlier rounds" else "$count achieved in earlier rounds"

    /**
     * Same format as gamesScoreAchievedSourceLine, used for members of a group.
     */
    fun gamesScoreGroupMemberLine(name: String, points: Int): String = "$name · ${gamesScoreDeltaLabel(points)}"
    const val gamesDetailsSectionTitle       = "Details"
    const val gamesAddNotesLabel             = "Add Notes"
    const val gamesSetTagLabel               = "Set Tag"

    /**
     * Shows the current tag after the action label. For example "Final Board" gives "Set Tag Final
     * Board".
     */
    fun gamesSetTagWithCurrent(tag: String): String
        = "Set Tag $tag"
    const val gamesRemoveTagLabel            = "Remove Tag"
    const val gamesMediaSectionTitle         = "Media"
    const val gamesDetailsScheduledFor       = "Scheduled"
    const val gamesDetailsPlayedOn           = "Played"
    /**
     * Hint shown when the result step is skipped. It says outcome, score and photos can be added
     * after the game is played.
     */
    const val gamesWizardResultSkippedHint   = "Outcome, score and photos can be added once the game has been played."
    /**
     * Inserts the game's own term for a mission, for example "Secondary" gives "Opponent's
     * Secondary".
     */
    fun gamesScoreOpponentMissionLabel(missionTerm: String): String = "Opponent's $missionTerm"
    fun gamesScoreRoundLabel(label: String, round: Int): String = "$label $round"
    /**
     * Without a round, only the score is shown and capitalised with replaceFirstChar. For example
     * null and 4 give "Scored 4", while "Round", 3 and 4 give "Discarded in Round 3 · scored 4".
     */
    fun gamesScoreDiscardedSourceDetail(roundLabel: String, round: Int?, scored: Int): String {
        val scoredPart = "scored $scored"
        return if (round == null) scoredPart.replaceFirstChar { it.uppercase() }
        else "Discarded in $roundLabel $round · $scoredPart"
    }
    /**
     * Shows the score before and after caps together. For example 12 and 10 give "Earned 12,
     * counted 10".
     */
    fun gamesScoreEarnedNote(earned: Int, counted: Int): String = "Earned $earned, counted $counted"
    /**
     * Uses the minus sign character (−), not a hyphen. For example "Round cap" and 3 give "−3 ·
     * Round cap".
     */
    fun gamesScoreCapNote(label: String, removed: Int): String = "−$removed · $label"
    /**
     * Progress shown as a fraction. For example 10 and 15 give "10 / 15".
     */
    fun gamesScoreOutOf(counted: Int, maximum: Int): String = "$counted / $maximum"
    /**
     * Zero counts as non-negative, so 0 gives "+0". Negatives take the minus sign character, so -3
     * gives "−3".
     */
    fun gamesScoreDeltaLabel(points: Int): String = if (points >= 0) "+$points" else "−${-points}"
    fun gamesScoreOfMax(maximum: Int): String = "/ $maximum"
    /**
     * Lower-cases the label and adds an s for any count but 1. For example 5 and "Battle Round"
     * give "5 battle rounds".
     */
    fun gamesScoreRoundsSummary(rounds: Int, roundLabel: String): String =
        "$rounds ${roundLabel.lowercase()}${if (rounds == 1) "" else "s"}"

    /**
     * Rule summaries. The caller passes the points word, so the same phrasing works with any
     * game's scoring unit.
     */
    fun gamesScoreRuleUpTo(points: Int, pointsLabel: String): String = "Up to $points $pointsLabel"
    fun gamesScoreRuleUncapped(pointsLabel: String): String = "No cap on $pointsLabel"
    /**
     * The window label is lower-cased so it reads inside the sentence. For example 8, "VP" and
     * "Round" give "at most 8 VP per round".
     */
    fun gamesScoreRulePerWindow(points: Int, pointsLabel: String, windowLabel: String): String
        = "at most $points $pointsLabel per ${windowLabel.lowercase()}"
    /**
     * Window word for whole-game caps. It is already lower-case, so lowercase() leaves it
     * unchanged.
     */
    const val gamesScoreRuleWindowGame       = "game"
    /**
     * Adds an s to the noun unless the limit is 1. For example 2 and "card" give "pick up to 2
     * cards".
     */
    fun gamesScoreRulePickGroups(limit: Int, noun: String): String =
        "pick up to $limit $noun${if (limit == 1) "" else "s"}"
    /**
     * The noun stays singular and the turn label is lower-cased. For example 1, "card" and "Turn"
     * give "1 per card per turn".
     */
    fun gamesScoreRulePerGroupPerTurn(limit: Int, noun: String, turnLabel: String): String
        = "$limit per $noun per ${turnLabel.lowercase()}"
    fun gamesScoreRuleOrdered(noun: String): String = "completed in order on each $noun"
    /**
     * Shared cap across several categories. The caller joins the category names before passing
     * them.
     */
    fun gamesScoreRuleCombined(categories: String, points: Int, pointsLabel: String,
                               windowLabel: String): String
        = "$categories together: at most $points $pointsLabel per ${windowLabel.lowercase()}"

    /**
     * Rule for a cap on the final score. For example 100 and "VP" give "Final score is capped at
     * 100 VP".
     */
    fun gamesScoreRuleGameTotal(points: Int, pointsLabel: String): String =
        "Final score is capped at $points $pointsLabel"
    const val gamesEditButtonLabel           = "Edit"

    const val gamesNotesSectionTitle         = "Notes"
    /**
     * Notes editor strings. The hint says notes are markdown.
     */
    const val gamesEditNotesTitle            = "Game Notes"
    const val gamesNotesEmptyPreview         = "Nothing written yet."
    const val gamesNotesPlaceholder          = "Add notes about this game..."
    const val gamesAddPhotoDialogTitle       = "Choose Photo"
    const val gamesNotesMarkdownHint         = "Markdown supported"
    /**
     * Pro-required dialog for plan generation, parallel to the photo-tag Pro dialog.
     */
    const val gamesGeneratePlanProRequiredTitle = "Forces Pro Required"
    const val gamesGeneratePlanProRequiredMessage = "Generating a game plan requires a Forces Pro subscription."
    const val gamesPhotosSectionTitle        = "Photos"
    const val gamesAddPhotoLabel             = "Add Photo"
    const val gamesDeletePhotoLabel          = "Remove Photo"
    /**
     * Shown when a game already holds as many photos as allowed.
     */
    const val gamesPhotoLimitReached         = "Photo limit reached."
    /**
     * Actions from a game's detail view: rematch and calendar export, with the message used if the
     * calendar can't be opened.
     */
    const val gamesRematchLabel              = "Rematch"
    const val gamesAddToCalendarLabel        = "Add to Calendar"
    const val gamesCalendarUnavailableMessage = "Couldn't open the calendar."
    const val gamesPhotoUnreadableMessage    = "Couldn't read that image."
    /**
     * Wizard progress. For example 2 and 4 give "Step 2 of 4".
     */
    fun gamesWizardStepIndicator(step: Int, total: Int): String = "Step $step of $total"
    /**
     * Status options for a game, the same states that the play and finish buttons move it between.
     */
    const val gamesStatusLabel               = "Status"
    const val gamesStatusPlanned             = "Not played yet"
    const val gamesStatusPlaying             = "Playing"
    const val gamesStatusPlayed              = "Played"
    const val gamesScoreTrackerHint          = "Tap + as victory points are scored."
    const val gamesPlayButtonLabel           = "Play"
    const val gamesFinishButtonLabel         = "Finish"
    /**
     * Date field labels, with actions to set or remove the date.
     */
    const val gamesScheduledDateLabel        = "Scheduled date"
    const val gamesScheduledDateSetLabel     = "Set a date"
    const val gamesScheduledDateClearLabel   = "Remove date"
    const val gamesPlansSectionTitle         = "Game Plans"
    const val gamesViewPlanLabel             = "View Plan"
    const val gamePlanDialogTitle            = "Game Plan"
    /**
     * Brand label, with labels and titles for viewing the raw AI request and response.
     */
    const val forcesAiBrandLabel             = "Forces AI"
    const val gamePlanViewRawRequestLabel    = "View raw request"
    const val gamePlanViewRawResponseLabel   = "View raw response"
    const val gamePlanRawRequestTitle        = "Raw request"
    const val gamePlanRawResponseTitle       = "Raw response"
    const val buttonClose                    = "Close"
    const val gamesMoreActionsLabel          = "More actions"
    /**
     * Marker shown when the roster has changed since the plan was generated.
     */
    const val gamesPlanStaleLabel            = "Roster changed since this plan"
    const val gamesNoPlansYet                = "No game plans yet."
    /**
     * Two missing-pack notices with parallel wording, one for each game's term: mission pack or
     * battlepack.
     */
    const val gamesMissionPackMissingRow     = "Mission pack not downloaded — missions, deployment maps and the score tracker are limited. Get it in Settings → Data."
    const val gamesBattlePackMissingRow     = "Battlepack not downloaded — battleplans, battle tactics and the score tracker are limited. Get it in Settings → Data."
    /**
     * Plan generation needs a linked roster, and this text says so before the generate button can
     * be used.
     */
    const val gamesGeneratePlanNeedsRoster   = "Link a roster to generate a game plan for this game."
    const val gamesGeneratePlanButton        = "Generate Game Plan"
    const val gamesPlanMoreActionsLabel      = "Plan actions"
    const val gamesDeletePlanLabel           = "Delete Plan"
    /**
     * Delete confirmations for a plan and for a game. The game one says photos and plans are
     * removed with it.
     */
    const val gamesDeletePlanConfirmTitle    = "Delete this plan?"
    const val gamesDeletePlanConfirmMessage  = "This game plan will be permanently removed."
    const val gamesDeleteLabel               = "Delete"
    const val gamesDeleteConfirmTitle        = "Delete Game?"
    const val gamesDeleteConfirmMessage      = "This removes the game along with its photos and game plans."
    const val gamesSaveButton                = "Save"
    /**
     * Relative date words for today and tomorrow.
     */
    const val gamesDateToday                 = "Today"
    const val gamesDateTomorrow              = "Tomorrow"

    /**
     * Joins two army names with "vs". For example "Orks" and "Tau" give "Orks vs Tau".
     */
    fun gamesPlanMatchup(armyFaction: String, enemyArmy: String): String = "$armyFaction vs $enemyArmy"

    // ── Games tab: add/edit wizard ────────────────────────────────────────────
    const val gamesWizardStepGameSystem      = "Game System"
    /**
     * The four wizard steps in order, with Back and Next labels.
     */
    const val gamesWizardStepMatchup         = "Matchup"
    const val gamesWizardStepSetup           = "Setup"
    const val gamesWizardStepResult          = "Result"
    const val gamesWizardBackButton          = "Back"
    const val gamesWizardNextButton          = "Next"
    const val gamesGameSystemPrompt          = "Which game is this for?"
    const val gamesGameSystemLabel           = "Game System"
    const val gamesGameSystemNoneLabel       = "No game system"
    /**
     * Label for the list of older editions under the game system picker.
     */
    const val gamesGameSystemOlderEditionsLabel = "Other editions"
    /**
     * Toggle labels between calendar and list layouts, and the message for a day with no games.
     */
    const val gamesCalendarViewToggleLabel   = "Calendar view"
    const val gamesListViewToggleLabel       = "List view"
    const val gamesCalendarNoGamesForDayMessage = "No games on this day."

    /** Abbreviated weekday headings, Sunday first, matching the 7-column grid. */
    val gamesCalendarWeekdayLabels: List<String> =
        listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

    /** Month names for the calendar's header, indexed by month number minus one. */
    val gamesCalendarMonthNames: List<String> =
        listOf(
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
        )

    /**
     * The day arrives as a formatted string. For example "Friday" gives "Games on Friday".
     */
    fun gamesCalendarSelectedDayTitle(day: String): String
        = "Games on $day"

    /**
     * Calendar event title. For example "Sam" gives "Game vs Sam".
     */
    fun gamesCalendarEventTitle(opponent: String): String
        = "Game vs $opponent"

    /**
     * Points note with no separator. For example 2000 gives "2000 pts".
     */
    fun gamesCalendarPointsNote(points: Int): String
        = "$points pts"

    // ── Data issue reports ────────────────────────────────────────────────────

    const val dataIssueMenuLabel             = "Report Data Issue"
    /**
     * Data issue sheet strings. There is a separate prompt and action for reporting a unit that
     * can't be found.
     */
    const val dataIssueSheetTitle            = "Report data issue"
    const val dataIssueMissingUnitPrompt     = "Can't find it?"
    const val dataIssueMissingUnitAction     = "Report a missing unit"
    const val dataIssueWhatIsWrongLabel      = "What's wrong?"
    const val dataIssueDetailsLabel          = "Details"
    const val dataIssueDetailsPlaceholder    = "What did you expect, and what does the app show?"
    /**
     * Labels for the context attached to a report automatically: catalogue, data version,
     * selection and app.
     */
    const val dataIssueAttachedAutomaticallyLabel = "Attached automatically"
    const val dataIssueCatalogueLabel        = "Catalogue"
    const val dataIssueDataVersionLabel      = "Data version"
    const val dataIssueSelectionLabel        = "Selection"
    const val dataIssueAppLabel              = "App"
    /**
     * Opt-in for attaching the roster file. The attachment-failed message covers a report that
     * arrived without its file.
     */
    const val dataIssueIncludeRosterLabel    = "Include this roster (.rosz)"
    /**
     * The footer says reports are triaged before being passed to the community data project, and a
     * link to open an issue there directly is offered.
     */
    const val dataIssueFooter                = "Catalogue data is maintained by the BSData community. Forces triages reports and forwards confirmed data bugs upstream."
    const val dataIssueSendLabel             = "Send report"
    const val dataIssueSendingLabel          = "Sending…"
    const val dataIssueOpenBSDataLabel       = "Open a BSData issue instead"
    const val dataIssueSentTitle             = "Report sent."
    const val dataIssueSentAttachmentFailed  = "The roster file didn't upload, but the report was received."
    /**
     * Tags shown on items that have been reported or fixed.
     */
    const val dataIssueReportedTag           = "Reported"
    const val dataIssueFixedTag              = "Fixed"
    const val dataIssueFailedTitle           = "Couldn't send report"
    /**
     * Validation message shown when the details field is empty.
     */
    const val dataIssueDetailsRequired       = "Add a few words about what's wrong."

    /**
     * The id comes from the sent report and is inserted as given. For example "R-12" gives "Thanks
     * — R-12 is in the queue."
     */
    fun dataIssueSentMessage(id: String): String = "Thanks — $id is in the queue."

    // ── Accessibility labels ──────────────────────────────────────────────────

    const val a11yCloseButton                = "Close"
    /**
     * Accessibility labels for icon-only buttons. They are read aloud by screen readers, not shown
     * as text.
     */
    const val a11yBackButton                 = "Back"
    const val a11yRefreshButton              = "Refresh"
    const val a11yShareButton                = "Share"
    const val a11ySortButton                 = "Sort"
    const val a11yFilterButton               = "Filter"
    const val a11yMoreOptionsButton          = "More options"
    const val a11yCopyButton                 = "Copy"
    const val a11ySaveButton                 = "Save"
    const val a11yDebugMenuButton            = "Debug menu"
    /**
     * Accessibility labels for the two stepper buttons.
     */
    const val a11yStepperDecrease            = "Decrease"
    const val a11yStepperIncrease            = "Increase"
    const val a11yTimeRangeButton            = "Time range"
    const val a11ySelectionTreeButton        = "Toggle selection tree"

    // ── Model groups ──────────────────────────────────────────────────────────

    const val modelGroupSplit                = "Split"
    /**
     * Model group actions: split a model into its own group, or merge groups back together.
     */
    const val modelGroupSplitDescription     = "Split a model into its own group"
    const val modelGroupMerge                = "Merge"

}
