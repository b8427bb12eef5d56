/*
 * Keeps each user preference as an in-memory state flow backed by a persistent key-value store, so
 * that screens can both observe settings and change them. At construction each private mutable
 * flow is seeded from the store under an "options." key with a fallback default, and a few values
 * are first migrated or normalized. Observers collect the public read-only flow, and each setter
 * writes the new value to the flow and then to the store under the same key. Theme migration runs
 * during initialization and can rewrite the stored theme and swatch before the swatch flow reads
 * them, so declaration order matters. Stat preview flags are not flows: they are read on demand,
 * and a version counter signals that one changed.
 */
package com.selvivia.forcescore.settings

import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcesmodels.GameSystem
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs

/**
 * Open so that isStatPreviewEnabled, the only open member, can be overridden; every other member
 * is final. Setters update only this instance's flows, so another instance, whose flows were
 * seeded at its own construction, is not notified of the change.
 */
open class SettingsRepository : ViewModel() {
    /**
     * This is the single persistence backend for every getter and setter. It must be declared
     * first, because property initializers run in declaration order and almost all of those below
     * read from it during construction.
     */
    private val store = SettingsStore()

    // ==================== Theme ====================

    private val mergedIdeThemes = mapOf(
        "solarized" to "solarized", "Solarized" to "solarized",
        "gruvbox" to "gruvbox", "Gruvbox" to "gruvbox",
        "catppuccin" to "catppuccin", "Catppuccin Mocha" to "catppuccin",
        "nord" to "nord", "Nord" to "nord",
        "kanagawa" to "kanagawa", "Kanagawa Wave" to "kanagawa",
        "tokyonight" to "tokyonight", "Tokyo Night" to "tokyonight",
        "everforest" to "everforest", "Everforest" to "everforest",
        "ayu" to "ayu", "Ayu" to "ayu",
        "dracula" to "dracula", "Dracula" to "dracula"
    )

    /**
     * Both tables map a legacy merged theme value, in its lowercase id or display-name spelling,
     * to the swatch id it now stands for. Keys that already are ids map to themselves. Both tables
     * must stay declared above the theme flow, because that flow's initializer calls the migration
     * functions, and a table declared later would not yet be initialized.
     */
    private val mergedWorldCupThemes = mapOf(
        "canada" to "canada", "Canada" to "canada",
        "usa" to "usa", "USA" to "usa",
        "mexico" to "mexico", "Mexico" to "mexico",
        "brazil" to "brazil", "Brazil" to "brazil",
        "morocco" to "morocco", "Morocco" to "morocco",
        "southkorea" to "southkorea", "South Korea" to "southkorea",
        "switzerland" to "switzerland", "Switzerland" to "switzerland",
        "australia" to "australia", "Australia" to "australia",
        "germany" to "germany", "Germany" to "germany",
        "netherlands" to "netherlands", "Netherlands" to "netherlands",
        "egypt" to "egypt", "Egypt" to "egypt",
        "spain" to "spain", "Spain" to "spain",
        "france" to "france", "France" to "france",
        "argentina" to "argentina", "Argentina" to "argentina",
        "norway" to "norway", "Norway" to "norway",
        "england" to "england", "England" to "england",
        "ghana" to "ghana", "Ghana" to "ghana",
        "croatia" to "croatia", "Croatia" to "croatia",
        "colombia" to "colombia", "Colombia" to "colombia",
        "portugal" to "portugal", "Portugal" to "portugal",
        "iran" to "iran", "Iran" to "iran",
        "algeria" to "algeria", "Algeria" to "algeria",
        "drcongo" to "drcongo", "DR Congo" to "drcongo",
        "panama" to "panama", "Panama" to "panama",
        "iraq" to "iraq", "Iraq" to "iraq",
        "czechia" to "czechia", "Czechia" to "czechia",
        "southafrica" to "southafrica", "South Africa" to "southafrica",
        "qatar" to "qatar", "Qatar" to "qatar",
        "bosnia" to "bosnia", "Bosnia and Herzegovina" to "bosnia",
        "scotland" to "scotland", "Scotland" to "scotland",
        "paraguay" to "paraguay", "Paraguay" to "paraguay",
        "ecuador" to "ecuador", "Ecuador" to "ecuador",
        "tunisia" to "tunisia", "Tunisia" to "tunisia",
        "sweden" to "sweden", "Sweden" to "sweden",
        "belgium" to "belgium", "Belgium" to "belgium",
        "newzealand" to "newzealand", "New Zealand" to "newzealand",
        "saudiarabia" to "saudiarabia", "Saudi Arabia" to "saudiarabia",
        "senegal" to "senegal", "Senegal" to "senegal",
        "japan" to "japan", "Japan" to "japan",
        "jordan" to "jordan", "Jordan" to "jordan",
        "uzbekistan" to "uzbekistan", "Uzbekistan" to "uzbekistan",
        "caboverde" to "caboverde", "Cabo Verde" to "caboverde",
        "ivorycoast" to "ivorycoast", "Côte d'Ivoire" to "ivorycoast",
        "curacao" to "curacao", "Curaçao" to "curacao",
        "haiti" to "haiti", "Haiti" to "haiti",
        "uruguay" to "uruguay", "Uruguay" to "uruguay",
        "austria" to "austria", "Austria" to "austria",
        "turkiye" to "turkiye", "Türkiye" to "turkiye"
    )

    /** Migrate legacy merged theme values to new (theme, swatch) pair and persist. */
    private fun migrateMergedIdeTheme(stored: String): String {
        // A value missing from the table is returned untouched, which covers current theme names
        // and the "default" fallback. This early return also keeps an empty stored string away
        // from first(), which throws on an empty string.
        val swatch = mergedIdeThemes[stored] ?: return stored
        // Uppercase first char = display-name style; lowercase = lowercase style
        val migrated = if (stored.first().isUpperCase()) "IDE" else "ide"
        // For example, "Tokyo Night" becomes theme "IDE" with swatch "tokyonight", and "nord"
        // becomes "ide" with swatch "nord". Both keys are written back, so the migration happens
        // once: the next construction reads "IDE" or "ide", and neither is a table key.
        store.setString("options.theme", migrated)
        // This is the key the swatch flow reads, and that flow is initialized after this call, so
        // it starts with the migrated swatch.
        store.setString("options.themeSwatch", swatch)
        // The new theme name is returned so that the caller can seed the theme flow without
        // reading the store again.
        return migrated
    }

    /** Migrate legacy merged World Cup theme values to new (theme, swatch) pair and persist. */
    private fun migrateMergedWorldCupTheme(stored: String): String {
        // This receives the output of the IDE migration, so a value already migrated there arrives
        // as "IDE" or "ide", misses this table and passes through unchanged.
        val swatch = mergedWorldCupThemes[stored] ?: return stored
        // Uppercase first char = display-name style; lowercase = lowercase style
        val migrated = if (stored.first().isUpperCase()) "World Cup" else "worldcup"
        // For example, "Côte d'Ivoire" starts with an uppercase letter and becomes theme "World
        // Cup" with swatch "ivorycoast", while "drcongo" becomes "worldcup" with swatch "drcongo".
        store.setString("options.theme", migrated)
        // Both keys are persisted here, so the stored pair is already in the new form before the
        // swatch flow or any later construction reads it.
        store.setString("options.themeSwatch", swatch)
        return migrated
    }

    /**
     * The stored theme, or "default" when absent, passes through the IDE migration and then the
     * World Cup one. At most one of them can match: the two key sets do not overlap, and neither
     * migrated name is a key in the other table. Migration happens only here, so a legacy name
     * later passed to setTheme is stored as given.
     */
    private val _theme = MutableStateFlow(migrateMergedWorldCupTheme(migrateMergedIdeTheme(store.getString("options.theme", "default"))))
    @NativeCoroutinesState
    val theme: StateFlow<String> = _theme.asStateFlow()
    /**
     * Changes only the theme. Swatch and tint settings are separate flows and keep their values,
     * so a swatch change needs its own setThemeSwatch call.
     */
    fun setTheme(value: String) {
        // A state flow drops an update equal to its current value, so assigning the same theme
        // notifies no collectors, but the store below is still written. The same holds for every
        // setter in this class.
        _theme.value = value
        store.setString("options.theme", value)
    }

    /**
     * The four tint strings default to empty when never stored. This class keeps them as plain
     * strings and never checks their format.
     */
    private val _themePrimaryLightTint = MutableStateFlow(store.getString("options.themePrimaryLightTint", ""))
    @NativeCoroutinesState
    val themePrimaryLightTint: StateFlow<String> = _themePrimaryLightTint.asStateFlow()
    fun setThemePrimaryLightTint(value: String) {
        _themePrimaryLightTint.value = value
        store.setString("options.themePrimaryLightTint", value)
    }

    private val _themePrimaryDarkTint = MutableStateFlow(store.getString("options.themePrimaryDarkTint", ""))
    @NativeCoroutinesState
    val themePrimaryDarkTint: StateFlow<String> = _themePrimaryDarkTint.asStateFlow()
    fun setThemePrimaryDarkTint(value: String) {
        _themePrimaryDarkTint.value = value
        store.setString("options.themePrimaryDarkTint", value)
    }

    private val _themeSecondaryLightTint = MutableStateFlow(store.getString("options.themeSecondaryLightTint", ""))
    @NativeCoroutinesState
    val themeSecondaryLightTint: StateFlow<String> = _themeSecondaryLightTint.asStateFlow()
    fun setThemeSecondaryLightTint(value: String) {
        _themeSecondaryLightTint.value = value
        store.setString("options.themeSecondaryLightTint", value)
    }

    private val _themeSecondaryDarkTint = MutableStateFlow(store.getString("options.themeSecondaryDarkTint", ""))
    @NativeCoroutinesState
    val themeSecondaryDarkTint: StateFlow<String> = _themeSecondaryDarkTint.asStateFlow()
    fun setThemeSecondaryDarkTint(value: String) {
        _themeSecondaryDarkTint.value = value
        store.setString("options.themeSecondaryDarkTint", value)
    }

    /**
     * Defaults to true on a fresh store, unlike most boolean settings here, which default to
     * false.
     */
    private val _themeColorsLinked = MutableStateFlow(store.getBool("options.themeColorsLinked", true))
    @NativeCoroutinesState
    val themeColorsLinked: StateFlow<Boolean> = _themeColorsLinked.asStateFlow()
    fun setThemeColorsLinked(value: Boolean) {
        _themeColorsLinked.value = value
        store.setBool("options.themeColorsLinked", value)
    }

    /**
     * Declared after the theme flow, so it reads the swatch after any migration above has written
     * it. A legacy merged theme therefore yields its swatch here during the same construction.
     */
    private val _themeSwatch = MutableStateFlow(store.getString("options.themeSwatch", ""))
    @NativeCoroutinesState
    val themeSwatch: StateFlow<String> = _themeSwatch.asStateFlow()
    /**
     * The value is not checked against the migration tables; any string is stored.
     */
    fun setThemeSwatch(value: String) {
        _themeSwatch.value = value
        store.setString("options.themeSwatch", value)
    }

    // ==================== Appearance ====================

    private val _disableDynamicBackgrounds = MutableStateFlow(store.getBool("options.disableDynamicBackgrounds", false))
    /**
     * Like every setting below, this flow is annotated so that the native coroutines interop can
     * expose its current value and updates to native callers. The private mutable flow remains the
     * only writer.
     */
    @NativeCoroutinesState
    val disableDynamicBackgrounds: StateFlow<Boolean> = _disableDynamicBackgrounds.asStateFlow()
    fun setDisableDynamicBackgrounds(value: Boolean) {
        _disableDynamicBackgrounds.value = value
        store.setBool("options.disableDynamicBackgrounds", value)
    }

    /**
     * Defaults to false. The flag is only stored and exposed here; nothing in this class acts on
     * it.
     */
    private val _useExperimentalJsonRosterFormat = MutableStateFlow(store.getBool("options.useExperimentalJsonRosterFormat", false))
    @NativeCoroutinesState
    val useExperimentalJsonRosterFormat: StateFlow<Boolean> = _useExperimentalJsonRosterFormat.asStateFlow()
    fun setUseExperimentalJsonRosterFormat(value: Boolean) {
        _useExperimentalJsonRosterFormat.value = value
        store.setBool("options.useExperimentalJsonRosterFormat", value)
    }

    // ==================== Research ====================

    private val _researchFilters = MutableStateFlow(store.getString("options.researchFilters", "{}"))
    /**
     * The filters are kept as one opaque string that defaults to "{}". This class neither parses
     * nor checks it, so callers own its encoding and must cope with whatever text was stored.
     */
    @NativeCoroutinesState
    val researchFilters: StateFlow<String> = _researchFilters.asStateFlow()
    fun setResearchFilters(value: String) {
        _researchFilters.value = value
        store.setString("options.researchFilters", value)
    }

    // ==================== Data ====================

    private val _shareAnonymousData = MutableStateFlow(store.getBool("options.shareAnonymousData", true))
    /**
     * Defaults to true, so the flag reads as on until it is set to false.
     */
    @NativeCoroutinesState
    val shareAnonymousData: StateFlow<Boolean> = _shareAnonymousData.asStateFlow()
    fun setShareAnonymousData(value: Boolean) {
        _shareAnonymousData.value = value
        store.setBool("options.shareAnonymousData", value)
    }

    // ==================== Unit Details ====================

    private val _forceListSortOrder = MutableStateFlow(
        SortOrderValues.normalizeUnitSort(
            store.getString("options.forceListSortOrder", "list")
        )
    )
    /**
     * The sort order is normalized both when loaded and in the setter, so the flow and the stored
     * value only ever hold a result of normalizeUnitSort, whether the input came from the store or
     * from a caller.
     */
    @NativeCoroutinesState
    val forceListSortOrder: StateFlow<String> = _forceListSortOrder.asStateFlow()
    fun setForceListSortOrder(value: String) {
        // Normalizing once, before both writes, keeps the in-memory and persisted values
        // identical.
        val normalized = SortOrderValues.normalizeUnitSort(value)
        _forceListSortOrder.value = normalized
        store.setString("options.forceListSortOrder", normalized)
    }

    /**
     * The property name and the store key differ ("HidesCostWhenZero" versus "HideCostWhenNone").
     * The key is what persists, so renaming it would make existing stored values unreachable and
     * the flag would read its default of false.
     */
    private val _forceListHidesCostWhenZero = MutableStateFlow(store.getBool("options.forceListHideCostWhenNone", false))
    @NativeCoroutinesState
    val forceListHidesCostWhenZero: StateFlow<Boolean> = _forceListHidesCostWhenZero.asStateFlow()
    fun setForceListHidesCostWhenZero(value: Boolean) {
        _forceListHidesCostWhenZero.value = value
        store.setBool("options.forceListHideCostWhenNone", value)
    }

    /**
     * The key "forceListHideNotes" lacks the "s" in the property name. Keep the key as it is, for
     * the same reason.
     */
    private val _forceListHidesNotes = MutableStateFlow(store.getBool("options.forceListHideNotes", false))
    @NativeCoroutinesState
    val forceListHidesNotes: StateFlow<Boolean> = _forceListHidesNotes.asStateFlow()
    fun setForceListHidesNotes(value: Boolean) {
        _forceListHidesNotes.value = value
        store.setBool("options.forceListHideNotes", value)
    }

    /**
     * The line limit defaults to 4 and is stored with no range check, so zero or negative values
     * reach observers unchanged.
     */
    private val _forceListNoteLineLimit = MutableStateFlow(store.getInt("options.forceListNoteLineLimit", 4))
    @NativeCoroutinesState
    val forceListNoteLineLimit: StateFlow<Int> = _forceListNoteLineLimit.asStateFlow()
    fun setForceListNoteLineLimit(value: Int) {
        _forceListNoteLineLimit.value = value
        store.setInt("options.forceListNoteLineLimit", value)
    }

    /**
     * Defaults to 2 and, like the note limit, is not clamped.
     */
    private val _abilityTextLineLimit = MutableStateFlow(store.getInt("options.abilityTextLineLimit", 2))
    @NativeCoroutinesState
    val abilityTextLineLimit: StateFlow<Int> = _abilityTextLineLimit.asStateFlow()
    fun setAbilityTextLineLimit(value: Int) {
        _abilityTextLineLimit.value = value
        store.setInt("options.abilityTextLineLimit", value)
    }

    /**
     * Backed by the key "keepAwakeWhenInUnitDetails", which differs from the property name.
     */
    private val _keepAwakeInUnitDetails = MutableStateFlow(store.getBool("options.keepAwakeWhenInUnitDetails", false))
    @NativeCoroutinesState
    val keepAwakeInUnitDetails: StateFlow<Boolean> = _keepAwakeInUnitDetails.asStateFlow()
    fun setKeepAwakeInUnitDetails(value: Boolean) {
        _keepAwakeInUnitDetails.value = value
        store.setBool("options.keepAwakeWhenInUnitDetails", value)
    }

    /**
     * A free-form string defaulting to "allWarhammer"; no set of allowed values is enforced here.
     */
    private val _uselessKnowledgeType = MutableStateFlow(store.getString("options.uselessKnowledgeType", "allWarhammer"))
    @NativeCoroutinesState
    val uselessKnowledgeType: StateFlow<String> = _uselessKnowledgeType.asStateFlow()
    fun setUselessKnowledgeType(value: String) {
        _uselessKnowledgeType.value = value
        store.setString("options.uselessKnowledgeType", value)
    }

    // ==================== Unit Thumbnails ====================

    private val _thumbnailDisplayStyle = MutableStateFlow(store.getString("options.thumbnailDisplayStyle", "Avatar"))
    /**
     * The display style defaults to "Avatar". enableUnitThumbnails derives from it and returns
     * false only for the exact string "Hidden". Because that is a plain function, code that must
     * react when thumbnails are toggled should collect this flow rather than call the function
     * once.
     */
    @NativeCoroutinesState
    val thumbnailDisplayStyle: StateFlow<String> = _thumbnailDisplayStyle.asStateFlow()
    fun setThumbnailDisplayStyle(value: String) {
        _thumbnailDisplayStyle.value = value
        store.setString("options.thumbnailDisplayStyle", value)
    }

    /**
     * Size, shape, badge style, alignment and display mode are free-form strings with capitalized
     * defaults. The only comparison this class makes on these style strings, the "Hidden" check,
     * is case-sensitive, so values must arrive in the exact spelling.
     */
    private val _thumbnailSize = MutableStateFlow(store.getString("options.thumbnailSize", "Small"))
    @NativeCoroutinesState
    val thumbnailSize: StateFlow<String> = _thumbnailSize.asStateFlow()
    fun setThumbnailSize(value: String) {
        _thumbnailSize.value = value
        store.setString("options.thumbnailSize", value)
    }

    private val _thumbnailShape = MutableStateFlow(store.getString("options.thumbnailShape", "Circle"))
    @NativeCoroutinesState
    val thumbnailShape: StateFlow<String> = _thumbnailShape.asStateFlow()
    fun setThumbnailShape(value: String) {
        _thumbnailShape.value = value
        store.setString("options.thumbnailShape", value)
    }

    private val _factionBadgeStyle = MutableStateFlow(store.getString("options.factionBadgeStyle", "TwoTone"))
    @NativeCoroutinesState
    val factionBadgeStyle: StateFlow<String> = _factionBadgeStyle.asStateFlow()
    fun setFactionBadgeStyle(value: String) {
        _factionBadgeStyle.value = value
        store.setString("options.factionBadgeStyle", value)
    }

    private val _thumbnailAlignment = MutableStateFlow(store.getString("options.thumbnailAlignment", "Centered"))
    @NativeCoroutinesState
    val thumbnailAlignment: StateFlow<String> = _thumbnailAlignment.asStateFlow()
    fun setThumbnailAlignment(value: String) {
        _thumbnailAlignment.value = value
        store.setString("options.thumbnailAlignment", value)
    }

    private val _rosterEditDisplayMode = MutableStateFlow(store.getString("options.rosterEditDisplayMode", "Regular"))
    @NativeCoroutinesState
    val rosterEditDisplayMode: StateFlow<String> = _rosterEditDisplayMode.asStateFlow()
    fun setRosterEditDisplayMode(value: String) {
        _rosterEditDisplayMode.value = value
        store.setString("options.rosterEditDisplayMode", value)
    }

    // ==================== Forces List ====================

    private val _forcesListHideRecent = MutableStateFlow(store.getBool("options.forcesListHideRecent", false))
    @NativeCoroutinesState
    val forcesListHideRecent: StateFlow<Boolean> = _forcesListHideRecent.asStateFlow()
    fun setForcesListHideRecent(value: Boolean) {
        _forcesListHideRecent.value = value
        store.setBool("options.forcesListHideRecent", value)
    }

    // Snaps a stored count to the nearest allowed value; ties go to the larger one.
    private fun normalizedNumberOfRecent(stored: String): String {
        // Only 2, 4 and 6 are accepted counts. Any other integer is snapped to one of them, and
        // text that is not an integer becomes "2".
        val allowed = listOf(2, 4, 6)
        // A blank or non-numeric stored string such as "abc" falls back to "2", the same as the
        // default.
        val value = stored.toIntOrNull() ?: return "2"
        // An allowed value returns the stored text itself, not a reformatted number.
        if (allowed.contains(value)) return stored
        // The score doubles the distance and subtracts one for candidates above the value, so
        // equal distances favour the larger candidate. For 3 the scores are 2 for 2, 1 for 4 and 5
        // for 6, giving "4". For 5, 4 scores 2 and 6 scores 1, giving "6". For 100 the result is
        // "6", and for -5 it is "2".
        val nearest = allowed.minByOrNull { abs(it - value) * 2 - if (it > value) 1 else 0 }
            ?: return "2"
        return nearest.toString()
    }

    /**
     * Snapping happens only here at load. The snapped value is used in memory but not written
     * back, so the store keeps its original text until the setter runs.
     */
    private val _forcesListNumberOfRecent = MutableStateFlow(normalizedNumberOfRecent(store.getString("options.forcesListNumberOfRecent", "2")))
    @NativeCoroutinesState
    val forcesListNumberOfRecent: StateFlow<String> = _forcesListNumberOfRecent.asStateFlow()
    /**
     * Stores the given string as it is, without snapping. A value outside 2, 4 and 6 stays in the
     * flow until the next construction, when it is snapped on load.
     */
    fun setForcesListNumberOfRecent(value: String) {
        _forcesListNumberOfRecent.value = value
        store.setString("options.forcesListNumberOfRecent", value)
    }

    private val _forcesListShowFileExtension = MutableStateFlow(store.getBool("options.forcesListShowFileExtension", false))
    @NativeCoroutinesState
    val forcesListShowFileExtension: StateFlow<Boolean> = _forcesListShowFileExtension.asStateFlow()
    fun setForcesListShowFileExtension(value: Boolean) {
        _forcesListShowFileExtension.value = value
        store.setBool("options.forcesListShowFileExtension", value)
    }

    /**
     * Follows the unit sort pattern, but with normalizeRosterSort and a "created" fallback. The
     * setter normalizes too, so the stored and in-memory values match.
     */
    private val _forcesListSortOrder = MutableStateFlow(
        SortOrderValues.normalizeRosterSort(
            store.getString("options.forcesListSortOrder", "created")
        )
    )
    @NativeCoroutinesState
    val forcesListSortOrder: StateFlow<String> = _forcesListSortOrder.asStateFlow()
    fun setForcesListSortOrder(value: String) {
        val normalized = SortOrderValues.normalizeRosterSort(value)
        _forcesListSortOrder.value = normalized
        store.setString("options.forcesListSortOrder", normalized)
    }

    /**
     * The key ends in "ByGameSystem" while the property ends in "BySystem"; the key governs what
     * persists.
     */
    private val _forcesListGroupSyncedBySystem = MutableStateFlow(store.getBool("options.forcesListGroupSyncedByGameSystem", false))
    @NativeCoroutinesState
    val forcesListGroupSyncedBySystem: StateFlow<Boolean> = _forcesListGroupSyncedBySystem.asStateFlow()
    fun setForcesListGroupSyncedBySystem(value: Boolean) {
        _forcesListGroupSyncedBySystem.value = value
        store.setBool("options.forcesListGroupSyncedByGameSystem", value)
    }

    // ==================== Games ====================

    private val _gamesGroupBySystem = MutableStateFlow(store.getBool("options.gamesGroupByGameSystem", true))
    /**
     * Defaults to true, unlike the forces-list grouping flag above, which defaults to false. Its
     * key is again spelled "ByGameSystem".
     */
    @NativeCoroutinesState
    val gamesGroupBySystem: StateFlow<Boolean> = _gamesGroupBySystem.asStateFlow()
    fun setGamesGroupBySystem(value: Boolean) {
        _gamesGroupBySystem.value = value
        store.setBool("options.gamesGroupByGameSystem", value)
    }

    private val _enableGamePlans = MutableStateFlow(store.getBool("options.enableGamePlans", false))
    @NativeCoroutinesState
    val enableGamePlans: StateFlow<Boolean> = _enableGamePlans.asStateFlow()
    fun setEnableGamePlans(value: Boolean) {
        _enableGamePlans.value = value
        store.setBool("options.enableGamePlans", value)
    }

    /**
     * Although it sits in the games section, this flag uses a "forceList" key prefix.
     */
    private val _forceListShowChildSelections = MutableStateFlow(store.getBool("options.forceListShowChildSelections", false))
    @NativeCoroutinesState
    val forceListShowChildSelections: StateFlow<Boolean> = _forceListShowChildSelections.asStateFlow()
    fun setForceListShowChildSelections(value: Boolean) {
        _forceListShowChildSelections.value = value
        store.setBool("options.forceListShowChildSelections", value)
    }

    private val _forceListLargeRowStats = MutableStateFlow(store.getBool("options.forceListLargeRowStats", false))
    @NativeCoroutinesState
    val forceListLargeRowStats: StateFlow<Boolean> = _forceListLargeRowStats.asStateFlow()
    fun setForceListLargeRowStats(value: Boolean) {
        _forceListLargeRowStats.value = value
        store.setBool("options.forceListLargeRowStats", value)
    }

    // ==================== Server ====================

    private val _useLocalServer = MutableStateFlow(store.getBool("options.useLocalServer", false))
    /**
     * The flag is only stored and exposed here; this class does not switch any connection itself.
     */
    @NativeCoroutinesState
    val useLocalServer: StateFlow<Boolean> = _useLocalServer.asStateFlow()
    fun setUseLocalServer(value: Boolean) {
        _useLocalServer.value = value
        store.setBool("options.useLocalServer", value)
    }

    // ==================== Sound ====================

    private val _enableSound = MutableStateFlow(store.getBool("options.enableSound", false))
    @NativeCoroutinesState
    val enableSound: StateFlow<Boolean> = _enableSound.asStateFlow()
    fun setEnableSound(value: Boolean) {
        _enableSound.value = value
        store.setBool("options.enableSound", value)
    }

    // ==================== Sidebar ====================

    private val _sidebarExpandedWidth = MutableStateFlow(store.getBool("options.sidebarExpandedWidth", false))
    @NativeCoroutinesState
    val sidebarExpandedWidth: StateFlow<Boolean> = _sidebarExpandedWidth.asStateFlow()
    fun setSidebarExpandedWidth(value: Boolean) {
        _sidebarExpandedWidth.value = value
        store.setBool("options.sidebarExpandedWidth", value)
    }

    // ==================== Mathhammer ====================

    private val _mathhammerHighComplexity = MutableStateFlow(store.getBool("options.mathhammerHighComplexity", false))
    @NativeCoroutinesState
    val mathhammerHighComplexity: StateFlow<Boolean> = _mathhammerHighComplexity.asStateFlow()
    fun setMathhammerHighComplexity(value: Boolean) {
        _mathhammerHighComplexity.value = value
        store.setBool("options.mathhammerHighComplexity", value)
    }

    /**
     * Stored as plain text and empty until first set. It is independent of the complexity flag
     * above it.
     */
    private val _lastGameMyName = MutableStateFlow(store.getString("options.lastGameMyName", ""))
    @NativeCoroutinesState
    val lastGameMyName: StateFlow<String> = _lastGameMyName.asStateFlow()
    fun setLastGameMyName(value: String) {
        _lastGameMyName.value = value
        store.setString("options.lastGameMyName", value)
    }

    // ==================== Last-used game system ====================

    private val _lastSelectedGameSystemRepositoryId = MutableStateFlow(store.getString("options.lastSelectedGameSystemRepositoryId", ""))
    /**
     * An empty string means no game system has been selected yet. The primary setter checks for
     * that emptiness when deciding whether to backfill.
     */
    @NativeCoroutinesState
    val lastSelectedGameSystemRepositoryId: StateFlow<String> = _lastSelectedGameSystemRepositoryId.asStateFlow()
    fun setLastSelectedGameSystemRepositoryId(value: String) {
        _lastSelectedGameSystemRepositoryId.value = value
        store.setString("options.lastSelectedGameSystemRepositoryId", value)
    }

    // ==================== Primary (preferred) game system ====================

    private val _primaryGameSystemRepositoryId = MutableStateFlow(store.getString("options.primaryGameSystemRepositoryId", ""))
    /**
     * An empty string means no primary game system; primaryGameSystem maps that case to null.
     */
    @NativeCoroutinesState
    val primaryGameSystemRepositoryId: StateFlow<String> = _primaryGameSystemRepositoryId.asStateFlow()
    /**
     * Writes happen in this order: flow, then store, then the optional backfill. The backfill
     * therefore runs with the new primary already persisted.
     */
    fun setPrimaryGameSystemRepositoryId(value: String) {
        _primaryGameSystemRepositoryId.value = value
        store.setString("options.primaryGameSystemRepositoryId", value)
        // Backfill: if lastSelected hasn't been set yet, seed it from the primary.
        if (value.isNotEmpty() && _lastSelectedGameSystemRepositoryId.value.isEmpty()) {
            setLastSelectedGameSystemRepositoryId(value)
        }
    }

    fun primaryGameSystem(): GameSystem? {
        // Reads the in-memory id, so the result reflects the latest setter call without touching
        // the store. An empty id returns null before any lookup.
        val id = _primaryGameSystemRepositoryId.value
        if (id.isEmpty()) return null
        // The nullable return type lets this lookup also report that a non-empty id matched no
        // game system.
        return GameSystemUtils.gameSystemFromAssociatedRepo(id)
    }

    // ==================== Computed helpers ====================

    fun enableUnitThumbnails(): Boolean = _thumbnailDisplayStyle.value != "Hidden"

    // ==================== Stat Preview (game-system-specific) ====================

    private val _statPreviewVersion = MutableStateFlow(0)
    /**
     * A counter that starts at 0 on each construction and is never persisted.
     * setStatPreviewEnabled bumps it after each write, and because every bump changes the value,
     * the flow always emits, so collectors can re-query isStatPreviewEnabled for the stats they
     * show.
     */
    @NativeCoroutinesState
    val statPreviewVersion: StateFlow<Int> = _statPreviewVersion.asStateFlow()

    /**
     * Per-stat flags are not cached. Each call builds a key from the prefix registered for the
     * game system's name plus the stat, then reads the store, defaulting to true. A system with no
     * entry in GAME_SYSTEM_STAT_PREFIXES always reports enabled.
     */
    open fun isStatPreviewEnabled(gameSystem: GameSystem, stat: String): Boolean {
        val prefix = SettingsKeys.GAME_SYSTEM_STAT_PREFIXES[gameSystem.name] ?: return true
        val key = SettingsKeys.statPreviewKey(prefix, stat)
        return store.getBool(key, true)
    }

    fun setStatPreviewEnabled(gameSystem: GameSystem, stat: String, enabled: Boolean) {
        // For a system without a prefix the call returns before writing, so nothing is stored and
        // the version counter does not move.
        val prefix = SettingsKeys.GAME_SYSTEM_STAT_PREFIXES[gameSystem.name] ?: return
        val key = SettingsKeys.statPreviewKey(prefix, stat)
        // The store is written before the counter moves, so a collector reacting to the new
        // version reads the updated flag.
        store.setBool(key, enabled)
        _statPreviewVersion.value = _statPreviewVersion.value + 1
    }

    // ==================== Per-System Advanced Options ====================

    private val _w40kKeywordHighlighting = MutableStateFlow(store.getBool("options.w40kKeywordHighlighting", false))
    /**
     * The per-system options follow the same seed, expose and write-through pattern in single-line
     * form. Each key is the property name with the "options." prefix.
     */
    @NativeCoroutinesState val w40kKeywordHighlighting: StateFlow<Boolean> = _w40kKeywordHighlighting.asStateFlow()
    fun setW40kKeywordHighlighting(value: Boolean) { _w40kKeywordHighlighting.value = value; store.setBool("options.w40kKeywordHighlighting", value) }

    private val _w40kOrganizeMetaByFaction = MutableStateFlow(store.getBool("options.w40kOrganizeMetaByFaction", false))
    @NativeCoroutinesState val w40kOrganizeMetaByFaction: StateFlow<Boolean> = _w40kOrganizeMetaByFaction.asStateFlow()
    fun setW40kOrganizeMetaByFaction(value: Boolean) { _w40kOrganizeMetaByFaction.value = value; store.setBool("options.w40kOrganizeMetaByFaction", value) }

    /**
     * One of only two per-system advanced options that default to true; the other is
     * w40kDisplayWeaponTypesAsIcons.
     */
    private val _w40kGroupLeaderAbilities = MutableStateFlow(store.getBool("options.w40kGroupLeaderAbilities", true))
    @NativeCoroutinesState val w40kGroupLeaderAbilities: StateFlow<Boolean> = _w40kGroupLeaderAbilities.asStateFlow()
    fun setW40kGroupLeaderAbilities(value: Boolean) { _w40kGroupLeaderAbilities.value = value; store.setBool("options.w40kGroupLeaderAbilities", value) }

    private val _w40kForceListDisplayPowerLevel = MutableStateFlow(store.getBool("options.w40kForceListDisplayPowerLevel", false))
    @NativeCoroutinesState val w40kForceListDisplayPowerLevel: StateFlow<Boolean> = _w40kForceListDisplayPowerLevel.asStateFlow()
    fun setW40kForceListDisplayPowerLevel(value: Boolean) { _w40kForceListDisplayPowerLevel.value = value; store.setBool("options.w40kForceListDisplayPowerLevel", value) }

    private val _w40kDisplayWeaponTypesAsIcons = MutableStateFlow(store.getBool("options.w40kDisplayWeaponTypesAsIcons", true))
    @NativeCoroutinesState val w40kDisplayWeaponTypesAsIcons: StateFlow<Boolean> = _w40kDisplayWeaponTypesAsIcons.asStateFlow()
    fun setW40kDisplayWeaponTypesAsIcons(value: Boolean) { _w40kDisplayWeaponTypesAsIcons.value = value; store.setBool("options.w40kDisplayWeaponTypesAsIcons", value) }

    /**
     * Normalized through normalizeWeaponSort on load and in the setter, with "list" as the
     * fallback, so the weapon sort that is stored and exposed is always that function's result.
     */
    private val _w40kWeaponSortOrder = MutableStateFlow(
        SortOrderValues.normalizeWeaponSort(
            store.getString("options.w40kWeaponSortOrder", "list")
        )
    )
    @NativeCoroutinesState val w40kWeaponSortOrder: StateFlow<String> = _w40kWeaponSortOrder.asStateFlow()
    fun setW40kWeaponSortOrder(value: String) { val normalized = SortOrderValues.normalizeWeaponSort(value); _w40kWeaponSortOrder.value = normalized; store.setString("options.w40kWeaponSortOrder", normalized) }

    /**
     * The sort direction is stored apart from the sort order, so changing one leaves the other in
     * place.
     */
    private val _w40kWeaponSortDescending = MutableStateFlow(store.getBool("options.w40kWeaponSortDescending", false))
    @NativeCoroutinesState val w40kWeaponSortDescending: StateFlow<Boolean> = _w40kWeaponSortDescending.asStateFlow()
    fun setW40kWeaponSortDescending(value: Boolean) { _w40kWeaponSortDescending.value = value; store.setBool("options.w40kWeaponSortDescending", value) }

    private val _w40kShowAllModelProfileCounts = MutableStateFlow(store.getBool("options.w40kShowAllModelProfileCounts", false))
    @NativeCoroutinesState val w40kShowAllModelProfileCounts: StateFlow<Boolean> = _w40kShowAllModelProfileCounts.asStateFlow()
    fun setW40kShowAllModelProfileCounts(value: Boolean) { _w40kShowAllModelProfileCounts.value = value; store.setBool("options.w40kShowAllModelProfileCounts", value) }

    private val _waosKeywordHighlighting = MutableStateFlow(store.getBool("options.waosKeywordHighlighting", false))
    @NativeCoroutinesState val waosKeywordHighlighting: StateFlow<Boolean> = _waosKeywordHighlighting.asStateFlow()
    fun setWaosKeywordHighlighting(value: Boolean) { _waosKeywordHighlighting.value = value; store.setBool("options.waosKeywordHighlighting", value) }

    private val _waosMetaOrganizeByGrandAlliance = MutableStateFlow(store.getBool("options.waosMetaOrganizeByGrandAlliance", false))
    @NativeCoroutinesState val waosMetaOrganizeByGrandAlliance: StateFlow<Boolean> = _waosMetaOrganizeByGrandAlliance.asStateFlow()
    fun setWaosMetaOrganizeByGrandAlliance(value: Boolean) { _waosMetaOrganizeByGrandAlliance.value = value; store.setBool("options.waosMetaOrganizeByGrandAlliance", value) }

    private val _warcryKeywordHighlighting = MutableStateFlow(store.getBool("options.warcryKeywordHighlighting", false))
    @NativeCoroutinesState val warcryKeywordHighlighting: StateFlow<Boolean> = _warcryKeywordHighlighting.asStateFlow()
    fun setWarcryKeywordHighlighting(value: Boolean) { _warcryKeywordHighlighting.value = value; store.setBool("options.warcryKeywordHighlighting", value) }

    private val _ktKeywordHighlighting = MutableStateFlow(store.getBool("options.ktKeywordHighlighting", false))
    @NativeCoroutinesState val ktKeywordHighlighting: StateFlow<Boolean> = _ktKeywordHighlighting.asStateFlow()
    fun setKtKeywordHighlighting(value: Boolean) { _ktKeywordHighlighting.value = value; store.setBool("options.ktKeywordHighlighting", value) }

    private val _ktAppendDistances = MutableStateFlow(store.getBool("options.ktAppendDistances", false))
    @NativeCoroutinesState val ktAppendDistances: StateFlow<Boolean> = _ktAppendDistances.asStateFlow()
    fun setKtAppendDistances(value: Boolean) { _ktAppendDistances.value = value; store.setBool("options.ktAppendDistances", value) }

    private val _ktHighlightDistanceSymbols = MutableStateFlow(store.getBool("options.ktHighlightDistanceSymbols", false))
    @NativeCoroutinesState val ktHighlightDistanceSymbols: StateFlow<Boolean> = _ktHighlightDistanceSymbols.asStateFlow()
    fun setKtHighlightDistanceSymbols(value: Boolean) { _ktHighlightDistanceSymbols.value = value; store.setBool("options.ktHighlightDistanceSymbols", value) }

    private val _ktAppendAbsoluteDistance = MutableStateFlow(store.getBool("options.ktAppendAbsoluteDistance", false))
    @NativeCoroutinesState val ktAppendAbsoluteDistance: StateFlow<Boolean> = _ktAppendAbsoluteDistance.asStateFlow()
    fun setKtAppendAbsoluteDistance(value: Boolean) { _ktAppendAbsoluteDistance.value = value; store.setBool("options.ktAppendAbsoluteDistance", value) }

    // ==================== Per-System Sticky Header Settings ====================

    private val _w40kDisableStickyHeaders = MutableStateFlow(store.getBool("options.w40kDisableStickyHeaders", false))
    /**
     * There is one sticky-header flag per game system, each false by default and keyed by its
     * property name. The flags are independent, so disabling headers for one system leaves every
     * other system's flag unchanged.
     */
    @NativeCoroutinesState val w40kDisableStickyHeaders: StateFlow<Boolean> = _w40kDisableStickyHeaders.asStateFlow()
    fun setW40kDisableStickyHeaders(value: Boolean) { _w40kDisableStickyHeaders.value = value; store.setBool("options.w40kDisableStickyHeaders", value) }

    private val _waosDisableStickyHeaders = MutableStateFlow(store.getBool("options.waosDisableStickyHeaders", false))
    @NativeCoroutinesState val waosDisableStickyHeaders: StateFlow<Boolean> = _waosDisableStickyHeaders.asStateFlow()
    fun setWaosDisableStickyHeaders(value: Boolean) { _waosDisableStickyHeaders.value = value; store.setBool("options.waosDisableStickyHeaders", value) }

    private val _whhDisableStickyHeaders = MutableStateFlow(store.getBool("options.whhDisableStickyHeaders", false))
    @NativeCoroutinesState val whhDisableStickyHeaders: StateFlow<Boolean> = _whhDisableStickyHeaders.asStateFlow()
    fun setWhhDisableStickyHeaders(value: Boolean) { _whhDisableStickyHeaders.value = value; store.setBool("options.whhDisableStickyHeaders", value) }

    private val _whh3eDisableStickyHeaders = MutableStateFlow(store.getBool("options.whh3eDisableStickyHeaders", false))
    @NativeCoroutinesState val whh3eDisableStickyHeaders: StateFlow<Boolean> = _whh3eDisableStickyHeaders.asStateFlow()
    fun setWhh3eDisableStickyHeaders(value: Boolean) { _whh3eDisableStickyHeaders.value = value; store.setBool("options.whh3eDisableStickyHeaders", value) }

    private val _wtowDisableStickyHeaders = MutableStateFlow(store.getBool("options.wtowDisableStickyHeaders", false))
    @NativeCoroutinesState val wtowDisableStickyHeaders: StateFlow<Boolean> = _wtowDisableStickyHeaders.asStateFlow()
    fun setWtowDisableStickyHeaders(value: Boolean) { _wtowDisableStickyHeaders.value = value; store.setBool("options.wtowDisableStickyHeaders", value) }

    private val _bfgDisableStickyHeaders = MutableStateFlow(store.getBool("options.bfgDisableStickyHeaders", false))
    @NativeCoroutinesState val bfgDisableStickyHeaders: StateFlow<Boolean> = _bfgDisableStickyHeaders.asStateFlow()
    fun setBfgDisableStickyHeaders(value: Boolean) { _bfgDisableStickyHeaders.value = value; store.setBool("options.bfgDisableStickyHeaders", value) }

    private val _atDisableStickyHeaders = MutableStateFlow(store.getBool("options.atDisableStickyHeaders", false))
    @NativeCoroutinesState val atDisableStickyHeaders: StateFlow<Boolean> = _atDisableStickyHeaders.asStateFlow()
    fun setAtDisableStickyHeaders(value: Boolean) { _atDisableStickyHeaders.value = value; store.setBool("options.atDisableStickyHeaders", value) }

    private val _ktDisableStickyHeaders = MutableStateFlow(store.getBool("options.ktDisableStickyHeaders", false))
    @NativeCoroutinesState val ktDisableStickyHeaders: StateFlow<Boolean> = _ktDisableStickyHeaders.asStateFlow()
    fun setKtDisableStickyHeaders(value: Boolean) { _ktDisableStickyHeaders.value = value; store.setBool("options.ktDisableStickyHeaders", value) }

    private val _wcDisableStickyHeaders = MutableStateFlow(store.getBool("options.wcDisableStickyHeaders", false))
    @NativeCoroutinesState val wcDisableStickyHeaders: StateFlow<Boolean> = _wcDisableStickyHeaders.asStateFlow()
    fun setWcDisableStickyHeaders(value: Boolean) { _wcDisableStickyHeaders.value = value; store.setBool("options.wcDisableStickyHeaders", value) }

    private val _wapDisableStickyHeaders = MutableStateFlow(store.getBool("options.wapDisableStickyHeaders", false))
    @NativeCoroutinesState val wapDisableStickyHeaders: StateFlow<Boolean> = _wapDisableStickyHeaders.asStateFlow()
    fun setWapDisableStickyHeaders(value: Boolean) { _wapDisableStickyHeaders.value = value; store.setBool("options.wapDisableStickyHeaders", value) }

    private val _meDisableStickyHeaders = MutableStateFlow(store.getBool("options.meDisableStickyHeaders", false))
    @NativeCoroutinesState val meDisableStickyHeaders: StateFlow<Boolean> = _meDisableStickyHeaders.asStateFlow()
    fun setMeDisableStickyHeaders(value: Boolean) { _meDisableStickyHeaders.value = value; store.setBool("options.meDisableStickyHeaders", value) }

    private val _aiDisableStickyHeaders = MutableStateFlow(store.getBool("options.aiDisableStickyHeaders", false))
    @NativeCoroutinesState val aiDisableStickyHeaders: StateFlow<Boolean> = _aiDisableStickyHeaders.asStateFlow()
    fun setAiDisableStickyHeaders(value: Boolean) { _aiDisableStickyHeaders.value = value; store.setBool("options.aiDisableStickyHeaders", value) }

    private val _scDisableStickyHeaders = MutableStateFlow(store.getBool("options.scDisableStickyHeaders", false))
    @NativeCoroutinesState val scDisableStickyHeaders: StateFlow<Boolean> = _scDisableStickyHeaders.asStateFlow()
    fun setScDisableStickyHeaders(value: Boolean) { _scDisableStickyHeaders.value = value; store.setBool("options.scDisableStickyHeaders", value) }

}
