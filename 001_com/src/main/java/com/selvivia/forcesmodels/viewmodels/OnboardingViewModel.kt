/*
 * Drives the onboarding screens. It exposes fixed feature lists, the supported game systems and
 * app texts as read-only state flows, and it tracks the current page, the chosen game system and
 * whether onboarding has been completed. The game list is built once at construction by matching a
 * local presentation table against the game system catalog. The optional settings repository
 * supplies the starting selected game and background flag, and game selections are written back to
 * it. The shown flag is loaded and saved through loadOnboardingShownState and
 * saveOnboardingShownState.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.viewmodels.GameSystemCatalog
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.viewmodels.GameSystemRepository
import com.selvivia.forcesmodels.AmbientBackgroundStyle
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Display data for each game, keyed by repository id; the order here sets the order of
 * supportedGames. Entries whose id is missing from the catalog are dropped. Two entries share the
 * icon name "aos", and edition may be null.
 */
private val ONBOARDING_GAMES = listOf(
    OnboardingGamePresentation("wh40k-11e", "Warhammer 40,000", "11th Edition", "2026", "Sci-Fi Warfare", "w40k", 0xFF1565C0),
    OnboardingGamePresentation("age-of-sigmar-4th", "Age of Sigmar", "4th Edition", "2024", "Fantasy Battles", "aos", 0xFF6A4C93),
    OnboardingGamePresentation("wh40k-killteam", "Kill Team", "3rd Edition", "2024", "Skirmish Combat", "killteam", 0xFFE65100),
    OnboardingGamePresentation("horus-heresy-3rd-edition", "The Horus Heresy", "3rd Edition", "2025", "30k Warfare", "horus", 0xFF424242),
    OnboardingGamePresentation("middle-earth-v2-War-of-the-Rohirrim", "Middle-earth", "War of the Rohirrim", "2024", "Fantasy Skirmish", "mesbg", 0xFF2E7D32),
    OnboardingGamePresentation("the-old-world", "Old World", "1st Edition", "2024", "Rank & File", "oldworld", 0xFF5D4037),
    OnboardingGamePresentation("warhammer-age-of-sigmar-warcry", "Warcry", null, "2019", "Skirmish Combat", "aos", 0xFF8D6E63),
    OnboardingGamePresentation("TrenchCrusade", "Trench Crusade", null, "2024", "Grimdark Skirmish", "trenchcrusade", 0xFF7F1D1D),
    OnboardingGamePresentation("starcraftTMG-NR", "Starcraft", "The Miniature Game", "2024", "Sci-Fi Skirmish", "starcraft", 0xFF0E7490)
)

/**
 * Joins the presentation table with GameSystemCatalog.available by id, keeping table order and
 * taking gameSystem from the catalog. For example, if the catalog lists only "the-old-world" and
 * "wh40k-11e", the result has two games, 40,000 first and Old World second. When an id repeats in
 * the catalog, associateBy keeps the last entry for it.
 */
internal fun buildSupportedGames(): List<SupportedGame> {
    val availableById = GameSystemCatalog.available.associateBy { it.id }
    return ONBOARDING_GAMES.mapNotNull { presentation ->
        availableById[presentation.repositoryId]?.let { info ->
            SupportedGame(
                repositoryId = info.id,
                gameSystem = info.gameSystem,
                name = presentation.name,
                edition = presentation.edition,
                year = presentation.year,
                style = presentation.style,
                iconName = presentation.iconName,
                tintColor = presentation.tintColor
            )
        }
    }
}

/**
 * The settings repository is optional. Without it, selections and the background flag stay in
 * memory only, the background starts enabled and no game is selected.
 */
class OnboardingViewModel(
    private val settingsRepository: SettingsRepository? = null
) : ViewModel() {
    
    companion object {
        /**
         * Holds the same text as the literal key in the JVM load and save functions, which do not
         * read this constant, so the two must be changed together.
         */
        const val ONBOARDING_SHOWN_KEY = "onboarding_shown"
        
        // URL constants
        const val DISCORD_URL = "https://discord.gg/EXAMPLE"
        /**
         * Both getFaqUrl and getSupportUrl return this value.
         */
        const val FAQ_URL = "https://studio.example/app#faq"
        const val PRIVACY_URL = "https://www.product.example/privacy"
        
        // NewRecruit URL
        const val NEW_RECRUIT_URL = "https://www.newrecruit.eu"
    }
    
    // Core feature data
    private val _coreFeatures = MutableStateFlow(viewModelScope,
        listOf(
            OnboardingFeature(
                icon = "icloud",
                title = "Sync & Publish",
                description = "Sign in to sync across devices and share lists publicly."
            ),
            OnboardingFeature(
                icon = "scroll",
                title = "Research",
                description = "Units, rules and abilities."
            ),
            OnboardingFeature(
                icon = "chart.bar.xaxis",
                title = "Mathhammer",
                description = "Attack probabilities, charted."
            ),
            OnboardingFeature(
                icon = "chart.pie",
                title = "Meta Reports",
                description = "Which armies and units players are taking."
            ),
            OnboardingFeature(
                icon = "wrench.and.screwdriver",
                title = "Power Tools",
                description = "Name generators, errata alerts and more."
            )
        )
    )
    /**
     * The private mutable flow behind this is never reassigned in this class, so the five entries
     * stay fixed.
     */
    @NativeCoroutinesState
    val coreFeatures = _coreFeatures.asStateFlow()
    
    // iOS variant of the core features
    private val _coreFeaturesIOS = MutableStateFlow(viewModelScope,
        listOf(
            OnboardingFeature(
                icon = "icloud",
                title = "Sync & Publish",
                description = "Sign in to sync across devices and share lists publicly."
            ),
            OnboardingFeature(
                icon = "scroll",
                title = "Research",
                description = "Units, rules and abilities."
            ),
            OnboardingFeature(
                icon = "chart.bar.xaxis",
                title = "Mathhammer",
                description = "Attack probabilities, charted."
            ),
            OnboardingFeature(
                icon = "chart.pie",
                title = "Meta Reports",
                description = "Which armies and units players are taking."
            ),
            OnboardingFeature(
                icon = "wrench.and.screwdriver",
                title = "Power Tools",
                description = "Name generators, errata alerts and more."
            )
        )
    )
    /**
     * Holds the same five entries as coreFeatures, in a separate flow.
     */
    @NativeCoroutinesState
    val coreFeaturesIOS = _coreFeaturesIOS.asStateFlow()
    
    // Features shown on the list-building page
    private val _composeFeatures = MutableStateFlow(viewModelScope,
        listOf(
            OnboardingFeature(
                icon = "square.and.pencil",
                title = "New lists, and imported ones",
                description = "Start fresh, or edit an existing list."
            ),
            OnboardingFeature(
                icon = "checkmark.seal",
                title = "Points and rules, live",
                description = "Points update as you build. Illegal picks are flagged."
            ),
            OnboardingFeature(
                icon = "icloud",
                title = "On your device or in the cloud",
                description = "Standard roster files. New Recruit and ListForge open them too."
            )
        )
    )
    @NativeCoroutinesState
    val composeFeatures = _composeFeatures.asStateFlow()

    // Shared base for the game tracking page; the iOS variant appends a
    // Lock Screen row.
    private val gameTrackingBaseFeatures = listOf(
        OnboardingFeature(
            icon = "target",
            title = "Score as you play",
            description = "Tap what you scored each round. Undo takes back a mistake."
        ),
        OnboardingFeature(
            icon = "photo",
            title = "Photos of the table",
            description = "Snap the board as the game goes. The shots stay with the game."
        ),
        OnboardingFeature(
            icon = "chart.bar.xaxis",
            title = "A record that adds up",
            description = "Wins, losses and scores become a history."
        )
    )

    /**
     * Holds the three base entries. The iOS flow below builds a new list of these three plus a
     * Lock Screen entry, so this list is not changed.
     */
    private val _gameTrackingFeatures = MutableStateFlow(viewModelScope, gameTrackingBaseFeatures)
    @NativeCoroutinesState
    val gameTrackingFeatures = _gameTrackingFeatures.asStateFlow()

    // iOS-specific game tracking features with Lock Screen
    private val _gameTrackingFeaturesIOS = MutableStateFlow(viewModelScope,
        gameTrackingBaseFeatures + OnboardingFeature(
            icon = "lock.iphone",
            title = "On your Lock Screen",
            description = "A game in progress follows you to the Lock Screen."
        )
    )
    @NativeCoroutinesState
    val gameTrackingFeaturesIOS = _gameTrackingFeaturesIOS.asStateFlow()

    // Onboarding always shows the dust variant of the ambient background.
    val ambientStyle = AmbientBackgroundStyle.DUST

    // Whether the animated ambient background is shown; follows the user's
    // "disable dynamic backgrounds" setting.
    private val _ambientBackgroundEnabled = MutableStateFlow(viewModelScope,
        // Enabled unless the setting reports that dynamic backgrounds are
        // disabled; enabled when there is no settings repository.
        settingsRepository?.disableDynamicBackgrounds?.value?.not() ?: true
    )
    /**
     * The flow is seeded from the setting's current value, so the first read is correct before the
     * collector in init delivers anything. For example, a stored true for
     * disableDynamicBackgrounds gives false here.
     */
    @NativeCoroutinesState
    val ambientBackgroundEnabled = _ambientBackgroundEnabled.asStateFlow()

    /**
     * This block must follow the declaration of _ambientBackgroundEnabled. Property initializers
     * and init blocks run in source order, and the collector writes to that flow. Collection lasts
     * until viewModelScope is cancelled or the flow completes, and it mirrors each later change of
     * the setting.
     */
    init {
        settingsRepository?.let { repo ->
            viewModelScope.coroutineScope.launch {
                repo.disableDynamicBackgrounds.collect { disable ->
                    _ambientBackgroundEnabled.value = !disable
                }
            }
        }
    }
    
    // Experimental features
    private val _experimentalFeatures = MutableStateFlow(viewModelScope,
        listOf(
            ExperimentalFeature(
                icon = "brain",
                title = "AI Summaries",
                description = "Plain-language summaries of rosters and units.",
                badgeText = null
            ),
            ExperimentalFeature(
                icon = "brain",
                title = "AI Gameplans",
                description = "Turn-by-turn battle plans for your list.",
                badgeText = "Beta"
            ),
            ExperimentalFeature(
                icon = "photo",
                title = "Unit Thumbnails",
                description = "Your own photos, or ones found on the web.",
                badgeText = null
            ),
            ExperimentalFeature(
                icon = "display",
                title = "Desktop Apps",
                description = "Native macOS and Windows apps.",
                badgeText = "New"
            ),
            ExperimentalFeature(
                icon = "doc.on.clipboard",
                title = "Import from Text",
                description = "Paste a list from the GW app, NewRecruit or ListForge.",
                badgeText = "New"
            )
        )
    )
    /**
     * The entries are ExperimentalFeature values whose badgeText is null, "Beta" or "New", and the
     * list is fixed.
     */
    @NativeCoroutinesState
    val experimentalFeatures = _experimentalFeatures.asStateFlow()
    
    // Available game systems
    private val _supportedGames = MutableStateFlow(viewModelScope, buildSupportedGames())
    /**
     * Computed once at construction, so later catalog changes are not picked up.
     */
    @NativeCoroutinesState
    val supportedGames = _supportedGames.asStateFlow()
    
    // Currently selected repository ID; defaults to the saved primary game system
    // if one has already been set, otherwise empty.
    private val _selectedRepositoryId = MutableStateFlow(viewModelScope,
        settingsRepository?.primaryGameSystemRepositoryId?.value ?: ""
    )
    /**
     * An empty string stands for no selection. selectGameSystem and clearGameSystemSelection are
     * the only writers.
     */
    @NativeCoroutinesState
    val selectedRepositoryId = _selectedRepositoryId.asStateFlow()

    // App metadata
    private val _appTitle = MutableStateFlow(viewModelScope, "Forces")
    @NativeCoroutinesState
    val appTitle = _appTitle.asStateFlow()

    private val _appSubtitle = MutableStateFlow(viewModelScope, "Your Army List Companion")
    @NativeCoroutinesState
    val appSubtitle = _appSubtitle.asStateFlow()

    private val _appDescription = MutableStateFlow(viewModelScope, "The ultimate army list manager for tabletop wargaming")
    @NativeCoroutinesState
    val appDescription = _appDescription.asStateFlow()
    
    // Track if onboarding has been shown
    private val _hasShownOnboarding = MutableStateFlow(viewModelScope, loadOnboardingShownState())
    /**
     * Read from platform storage once at construction. Later changes go through
     * markOnboardingShown and resetOnboarding, which update storage and this flow together.
     */
    @NativeCoroutinesState
    val hasShownOnboarding = _hasShownOnboarding.asStateFlow()
    
    // Current page in onboarding flow
    private val _currentPage = MutableStateFlow(viewModelScope, 0)
    /**
     * Holds an Int index starting at 0, not an OnboardingPage. Nothing here checks it against the
     * length of pages().
     */
    @NativeCoroutinesState
    val currentPage = _currentPage.asStateFlow()
    
    // Pages the onboarding flow goes through. The game system picker page is
    // included only when showGameSystemPicker is true.
    fun pages(showGameSystemPicker: Boolean): List<OnboardingPage> = buildList {
        // This order differs from the enum's declaration order: GAME_TRACKING comes third, before
        // CORE_FEATURES and EXPERIMENTAL. The list has seven pages with the picker and six without
        // it, with GET_STARTED last either way.
        add(OnboardingPage.WELCOME)
        add(OnboardingPage.COMPOSE)
        add(OnboardingPage.GAME_TRACKING)
        add(OnboardingPage.CORE_FEATURES)
        add(OnboardingPage.EXPERIMENTAL)
        if (showGameSystemPicker) add(OnboardingPage.GAME_SYSTEM_PICKER)
        add(OnboardingPage.GET_STARTED)
    }

    /**
     * Updates the in-memory selection first, then stores it as the primary game system. With no
     * settings repository, only the flow changes.
     */
    fun selectGameSystem(game: SupportedGame) {
        _selectedRepositoryId.value = game.repositoryId
        settingsRepository?.setPrimaryGameSystemRepositoryId(game.repositoryId)
    }

    /**
     * Uses an empty string for no selection, both in the flow and in stored settings. This matches
     * the empty default that _selectedRepositoryId uses when nothing is stored.
     */
    fun clearGameSystemSelection() {
        _selectedRepositoryId.value = ""
        settingsRepository?.setPrimaryGameSystemRepositoryId("")
    }

    /**
     * Looks up the current id at call time through GameSystemCatalog.byId, not through
     * supportedGames.
     */
    fun selectedRepository(): GameSystemRepository? {
        return GameSystemCatalog.byId(_selectedRepositoryId.value)
    }
    
    /**
     * Mark onboarding as shown and persist it
     */
    fun markOnboardingShown() {
        // Storage is written before the flow. The JVM implementation swallows a failed save, so
        // the flow can read true while a later load still returns false.
        saveOnboardingShownState(true)
        _hasShownOnboarding.value = true
    }
    
    /**
     * Reset onboarding state
     */
    fun resetOnboarding() {
        // Stores false rather than deleting the key, so a later load returns false, just as when
        // nothing was stored.
        saveOnboardingShownState(false)
        _hasShownOnboarding.value = false
    }
    
    /**
     * Update current page
     */
    fun setCurrentPage(page: Int) {
        // The assignment runs in a launched coroutine, so the new page may not be visible as soon
        // as this returns. Any Int, including a negative one, is accepted unchanged.
        viewModelScope.coroutineScope.launch {
            _currentPage.value = page
        }
    }
    
    /**
     * Check if onboarding should be shown
     */
    fun shouldShowOnboarding(): Boolean {
        // True until markOnboardingShown runs, and true again after resetOnboarding.
        return !_hasShownOnboarding.value
    }
    
    // Helper functions for navigation
    fun getDiscordUrl() = DISCORD_URL
    fun getFaqUrl() = FAQ_URL
    /**
     * Returns the FAQ address, since there is no separate support constant.
     */
    fun getSupportUrl() = FAQ_URL // Support URL is the FAQ URL
    fun getPrivacyUrl() = PRIVACY_URL
    fun getNewRecruitUrl() = NEW_RECRUIT_URL
}
