/*
 * Holds the fixed set of selectable app themes. Each theme pairs a lookup key with a label for
 * display, and the themes are followed by a block of nation entries. A key string comes back to
 * its constant through fromKey, and getAllEnabled hands out every constant in declaration order.
 * Questions about a single theme are answered by membership tests against hard-coded lists and by
 * an exhaustive when that returns its description. The nested Category enum sorts part of the
 * constants into four labelled lists. Nothing here holds mutable state, so the methods can be
 * called in any order.
 */
package com.selvivia.forcesmodels

/**
 * key is the only thing fromKey compares, exactly and case-sensitively, so it has to stay unique
 * across all constants. Renaming a key means a key string obtained earlier no longer resolves to
 * this constant. displayName is free text shown to users and may hold non-ASCII characters, as
 * some nation labels do.
 */
enum class ThemeOption(val key: String, val displayName: String) {
    /**
     * Declaration order fixes each constant's ordinal and the order that values() and
     * getAllEnabled return: the forty-six themes come first, then the forty-eight nations.
     */
    DEFAULT("default", "Default"),
    DRACULA("dracula", "Dracula"),
    BATTLECRY("battlecry", "Battlecry"),
    VOXEL("voxel", "Voxel"),
    SPACE_DWARF("spacedwarf", "Space Dwarf"),
    CLEAN_AF("cleanaf", "Clean AF"),
    RINGBEARER("ringbearer", "Ringbearer"),
    CODE("code", "Code"),
    IDE("ide", "IDE"),
    WORLD_CUP("worldcup", "World Cup"),
    MATERIAL_YOU("materialyou", "Material You"),
    BLACK_CODEX("blackcodex", "Black Codex"),
    ORANGE_CODEX("orangecodex", "Orange Codex"),
    SNES("snes", "SNES"),
    PSX("psx", "PSX"),
    GENESIS("genesis", "Genesis"),
    HERESY("heresy", "Heresy"),
    SPIKE("spike", "Spike"),
    /**
     * The constant name and the key differ: fromKey("tenthedition") returns ELEVENTH_EDITION,
     * whose label is "40k 11th Edition".
     */
    ELEVENTH_EDITION("tenthedition", "40k 11th Edition"),
    /**
     * This is the only key with uppercase letters. Because fromKey compares exactly,
     * "ageofsigmar4thedition" would return null.
     */
    AOS_4TH_EDITION("ageOfSigmar4thEdition", "AoS 4th Edition"),
    FORCES_1984("forces1984", "'84"),
    CHAOS_BLUE("chaosblue", "Chaos Blue"),
    CHAOS_GREEN("chaosgreen", "Chaos Green"),
    CHAOS_PURPLE("chaospurple", "Chaos Purple"),
    CHAOS_RED("chaosred", "Chaos Red"),
    HORNED_RAT("hornedrat", "Horned Rat"),
    FATHER_OF_DARKNESS("fatherofdarkness", "Father of Darkness"),
    OLD_WORLD("oldworld", "The Old World"),
    SCRIBE_OF_BATTLE("scribeofbattle", "Scribe of Battle"),
    SOLARIZED("solarized", "Solarized"),
    GRUVBOX("gruvbox", "Gruvbox"),
    CATPPUCCIN("catppuccin", "Catppuccin Mocha"),
    OLD_SCHOOL("oldschool", "Old School"),
    NORD("nord", "Nord"),
    AYU("ayu", "Ayu"),
    FAIRY_FLOSS("fairyfloss", "Fairy Floss"),
    KAWAII_GUMMY("kawaiigummy", "Kawaii Gummy"),
    CHRISTMAS("christmas", "Christmas"),
    SPACE("space", "Space"),
    STARCRAFT("starcraft", "Starcraft"),
    KANAGAWA("kanagawa", "Kanagawa Wave"),
    TOKYO_NIGHT("tokyonight", "Tokyo Night"),
    EVERFOREST("everforest", "Everforest"),
    STEAM("steam", "Steamy"),
    SOLARPUNK("solarpunk", "Solarpunk"),
    TRENCH_CRUSADE("trenchcrusade", "Trench Crusade"),

    // World Cup nations
    CANADA("canada", "Canada"),
    /**
     * From here to TURKIYE every constant is a nation entry. None of them appears in any Category
     * list or in any of the four predicate lists, and each has its own branch in getDescription.
     */
    USA("usa", "USA"),
    MEXICO("mexico", "Mexico"),
    BRAZIL("brazil", "Brazil"),
    MOROCCO("morocco", "Morocco"),
    SOUTH_KOREA("southkorea", "South Korea"),
    SWITZERLAND("switzerland", "Switzerland"),
    AUSTRALIA("australia", "Australia"),
    GERMANY("germany", "Germany"),
    NETHERLANDS("netherlands", "Netherlands"),
    EGYPT("egypt", "Egypt"),
    SPAIN("spain", "Spain"),
    FRANCE("france", "France"),
    ARGENTINA("argentina", "Argentina"),
    NORWAY("norway", "Norway"),
    ENGLAND("england", "England"),
    GHANA("ghana", "Ghana"),
    CROATIA("croatia", "Croatia"),
    COLOMBIA("colombia", "Colombia"),
    PORTUGAL("portugal", "Portugal"),
    IRAN("iran", "Iran"),
    ALGERIA("algeria", "Algeria"),
    DR_CONGO("drcongo", "DR Congo"),
    PANAMA("panama", "Panama"),
    IRAQ("iraq", "Iraq"),
    CZECHIA("czechia", "Czechia"),
    SOUTH_AFRICA("southafrica", "South Africa"),
    QATAR("qatar", "Qatar"),
    BOSNIA("bosnia", "Bosnia and Herzegovina"),
    SCOTLAND("scotland", "Scotland"),
    PARAGUAY("paraguay", "Paraguay"),
    ECUADOR("ecuador", "Ecuador"),
    TUNISIA("tunisia", "Tunisia"),
    SWEDEN("sweden", "Sweden"),
    BELGIUM("belgium", "Belgium"),
    NEW_ZEALAND("newzealand", "New Zealand"),
    SAUDI_ARABIA("saudiarabia", "Saudi Arabia"),
    SENEGAL("senegal", "Senegal"),
    JAPAN("japan", "Japan"),
    JORDAN("jordan", "Jordan"),
    UZBEKISTAN("uzbekistan", "Uzbekistan"),
    CABO_VERDE("caboverde", "Cabo Verde"),
    IVORY_COAST("ivorycoast", "Côte d'Ivoire"),
    CURACAO("curacao", "Curaçao"),
    HAITI("haiti", "Haiti"),
    URUGUAY("uruguay", "Uruguay"),
    AUSTRIA("austria", "Austria"),
    /**
     * The semicolon closes the constant list and is required because member functions follow it.
     */
    TURKIYE("turkiye", "Türkiye");

    /**
     * True for exactly seven constants. Each call builds a new list and scans it linearly, and the
     * same happens in the other three predicates. All seven also sit in the WARHAMMER category
     * list.
     */
    fun isCodexStyle(): Boolean {
        return this in listOf(BLACK_CODEX, ORANGE_CODEX, BATTLECRY, HERESY, OLD_WORLD, SPIKE, OLD_SCHOOL)
    }

    /**
     * These are the same six constants, in the same order, that Category.CHAOS_GODS returns. The
     * two lists are written separately, so a new chaos theme has to be added to both to keep them
     * in step.
     */
    fun isChaosGod(): Boolean {
        return this in listOf(CHAOS_BLUE, CHAOS_GREEN, CHAOS_PURPLE, CHAOS_RED, HORNED_RAT, FATHER_OF_DARKNESS)
    }

    /**
     * True only for VOXEL, SNES, PSX and GENESIS. All four also appear in the FUN_AND_RETRO
     * category list.
     */
    fun isGoofy(): Boolean {
        return this in listOf(VOXEL, SNES, PSX, GENESIS)
    }

    /**
     * Returns null for every constant, whatever the receiver. The nullable return type forces
     * callers to handle that result.
     */
    fun getAmbientBackgroundStyle(): AmbientBackgroundStyle? {
        return null
    }

    /**
     * The when has no else branch, so the compiler requires one branch per constant. Adding a
     * constant without a description fails to compile instead of falling back to a default. Branch
     * order has no effect because each branch matches a single constant, which is why MATERIAL_YOU
     * can come after the nations.
     */
    fun getDescription(): String {
        return when (this) {
            DEFAULT -> "The signature Forces look: a clean, high-contrast theme built around Forces green, with light and dark modes that follow your system setting."
            HERESY -> "A noble theme forged when the galaxy still valued reason over dogma: steel and gold on black, or ink and gold on marble, with light and dark modes that follow your system setting."
            SPACE_DWARF -> "The kin are back, a knack for science and headstrong nature is on display in this bold blue theme."
            DRACULA -> "A popular dark theme for IDEs (integrated development environments), what's it doing in this app? Must be Chaos magic."
            ORANGE_CODEX -> "An orange, black and white theme inspired by thick tomes of knowledge full of lore, pictures and rules."
            BLACK_CODEX -> "A grey, black and white theme inspired by thick tomes of knowledge full of lore, pictures and rules."
            BATTLECRY -> "Inspired by Warcry 2nd edition, this theme is light, clean and orange-y."
            VOXEL -> "Inspired by Voxel-based games, this theme is clean and uses a monospaced font."
            CLEAN_AF -> "An interesting monospaced Helvetica font used with a single customizable primary tint."
            RINGBEARER -> "Inspired by the classic films and the new television show. Crisp and nostalgic, with two customizable tints."
            SNES -> "Retro look inspired by a classic game-system from the 90s."
            PSX -> "Inspired by the original PlayStation with its iconic gray design and colorful face buttons."
            GENESIS -> "Inspired by Sega's 16-bit console with its iconic black design, Sega blue, and bold red accents."
            CODE -> "Modern colours inspired by Apple's favourite IDE."
            // The WORLD_CUP text refers to choosing a country. This enum keeps no record of which
            // nation is chosen, since its constants carry only key and displayName.
            WORLD_CUP -> "Every nation in one theme: pick a country and the app takes its flag's colours. Canada, the USA, Morocco, Switzerland, England, Japan, Argentina and Uruguay bring their own animated background."
            // The IDE text names nine palettes that also exist as separate constants (DRACULA,
            // SOLARIZED, GRUVBOX, CATPPUCCIN, NORD, KANAGAWA, TOKYO_NIGHT, EVERFOREST, AYU). IDE
            // is in the POPULAR list, but none of those nine is in any Category list.
            IDE -> "The editor palettes in one theme: Dracula, Solarized, Gruvbox, Catppuccin, Nord, Kanagawa, Tokyo Night, Everforest and Ayu, each a swatch carrying its own complete look."
            SPIKE -> "Bold colours inspired by a magazine."
            ELEVENTH_EDITION -> "Heavily inspired by Warhammer 40k 11th edition."
            AOS_4TH_EDITION -> "Heavily inspired by Warhammer Age of Sigmar 4th edition."
            FORCES_1984 -> "A dark synthwave theme with neon pink and cyan accents, deep purple backgrounds, and retro-futuristic 80s aesthetic."
            CHAOS_BLUE -> "Tzeentch - The Changer of Ways. A dark theme with mystical blues and purples, representing magic, change, and forbidden knowledge."
            CHAOS_GREEN -> "Nurgle - The Plague God. A dark theme with sickly greens and browns, embodying decay, disease, and the cycle of life and death."
            CHAOS_PURPLE -> "Slaanesh - The Prince of Pleasure. A dark theme with seductive purples and pinks, representing excess, perfection, and sensation."
            CHAOS_RED -> "Khorne - The Blood God. A dark theme with crimson reds and brass tones, embodying rage, honor, and martial prowess."
            HORNED_RAT -> "The Great Horned Rat - The Skaven God. A dark theme with electric warpstone greens, embodying verminous cunning, toxic ambition, and the pestilential power lurking beneath the world."
            FATHER_OF_DARKNESS -> "Hashut - The Father of Darkness. A dark theme with molten gold and volcanic obsidian, embodying the fire, greed, and dark industry of the Chaos Dwarf god."
            OLD_WORLD -> "Inspired by Warhammer: The Old World's 2024/2025 book aesthetic. Weathered, warm-toned colours with ornate medieval typography and classic fantasy elements."
            SCRIBE_OF_BATTLE -> "A utilitarian theme with grey and black backgrounds and orange highlights for a focused, no-nonsense experience."
            SOLARIZED -> "A precision-engineered color scheme popular in terminal applications, featuring carefully balanced contrast and reduced eye strain with its signature blue and cyan accents."
            GRUVBOX -> "A retro groove color scheme inspired by badwolf and solarized, featuring earthy tones with warm browns and muted yellows for a comfortable vintage terminal aesthetic."
            CATPPUCCIN -> "A soothing pastel theme with the Mocha variant's beautiful lavender, green, and pink accents on a warm dark background. Perfect for extended viewing with reduced eye strain."
            OLD_SCHOOL -> "A classic vintage theme in warm parchment tones with rich red accents, featuring serif typography reminiscent of old gaming manuals and fantasy books."
            NORD -> "An arctic, north-bluish color palette with carefully selected contrast for optimal readability. Clean and elegant with its signature frost blue and aurora green accents."
            AYU -> "A sophisticated theme from the popular Ayu color scheme. Features warm orange accents with clean blue highlights, adapting between a crisp light mode and deep navy dark mode."
            FAIRY_FLOSS -> "A whimsical cotton candy inspired theme by candyhue, featuring soft purples, pastel pinks, and dreamy mints. Perfect for those who like their code editor cozy and cute."
            KAWAII_GUMMY -> "Inspired by Princess Bubblegum, this kawaii theme features bright candy pinks, soft purples, and refreshing mints on a deep purple background."
            CHRISTMAS -> "A festive holiday theme with classic Christmas colors. Cardinal red, forest green, and gold accents bring holiday cheer to your army lists."
            SPACE -> "Journey through the cosmos with deep space blacks, electric cyan pulsars, nebula purples, and stellar gold accents. A dark theme inspired by the infinite void between stars."
            STARCRAFT -> "Nuclear launch detected. A dark military-sci-fi theme inspired by the classic RTS, featuring mineral teal, vespene green, and Terran orange on deep space navy."
            KANAGAWA -> "Inspired by Hokusai's Great Wave, this theme pairs dark ink backgrounds with aged parchment text, muted violet accents, and moss green highlights. As timeless as a woodblock print."
            TOKYO_NIGHT -> "Neon city lights refracted through rain-slicked glass. Deep indigo-black backgrounds with cornflower blue, soft purple, and warm orange — the premium sci-fi dark theme."
            EVERFOREST -> "A forest at dusk. Earthy sage green on warm forest-green backgrounds, with parchment text, golden yellow, and teal accents. Calm, unhurried, easy on the eyes."
            STEAM -> "Inspired by the world's favourite PC gaming storefront. Dark blue-grey backgrounds with signature light-blue accents and the Motiva Sans typeface."
            SOLARPUNK -> "Golden hour sun through greenhouse glass. Warm amber, botanical green, and terracotta on cream — an optimistic vision of technology living in harmony with nature."
            TRENCH_CRUSADE -> "An alternate-history grimdark theme inspired by Trench Crusade. Muddy ochre, blood red, and gunmetal greys evoke trench warfare and weird-horror battlefields."

            // The nation branches follow the same order as the nation constants, one branch for
            // each.
            CANADA -> "True north, strong and free. A crisp red-and-white theme inspired by the Canadian flag — perfect for cheering on your side during the World Cup."
            USA -> "Stars and stripes. A bold navy theme with Old Glory red and white accents and a drifting field of stars — rally behind the red, white, and blue this World Cup."
            MEXICO -> "¡Viva México! A crisp tricolor theme with vibrant green and red accents on white, inspired by the Mexican flag — wave the verde, blanco, y rojo this World Cup."
            BRAZIL -> "Ordem e Progresso. A vibrant theme bursting with Brazilian green, golden yellow, and deep blue, inspired by the flag of Brazil — torça pelo verde-amarelo this World Cup."
            MOROCCO -> "Dima Maghrib. A bold crimson theme with the green five-pointed star of the Moroccan flag, set against a drifting field of stars — cheer on the Atlas Lions this World Cup."
            SOUTH_KOREA -> "Taegukgi. A clean white theme with the red-and-blue taeguk and deep blue accents of the South Korean flag — go Taegeuk Warriors this World Cup."
            SWITZERLAND -> "A bold red theme with the crisp white cross of the Swiss flag, set against a drifting field of crosses — hop hop hop, allez la Nati this World Cup."
            AUSTRALIA -> "Green and gold. A vibrant theme in Australia's national sporting colours, crisp green with golden wattle accents — c'mon Aussie, go the Socceroos this World Cup."
            GERMANY -> "Schwarz-Rot-Gold. A bold dark theme with the black, red, and gold of the German flag — auf geht's, Die Mannschaft this World Cup."
            NETHERLANDS -> "Oranje. A vibrant theme in the bold orange of the Dutch national team, with crisp flag-blue accents — hup Holland hup this World Cup."
            EGYPT -> "A bold theme in the red, white, and black of the Egyptian flag, with the gold of the Eagle of Saladin — yalla, go the Pharaohs this World Cup."
            SPAIN -> "A vivid theme in the crimson and gold of the Spanish flag — ¡vamos España, go La Roja this World Cup!"
            FRANCE -> "Bleu, blanc, rouge. A crisp theme in the blue, white, and red of the Tricolore — allez les Bleus this World Cup."
            ARGENTINA -> "Celeste y blanco. A bright theme in the sky blue and white of the Argentine flag, with the golden Sun of May — vamos La Albiceleste this World Cup."
            NORWAY -> "A crisp theme in the red, white, and deep blue of the Norwegian flag's Nordic cross — heia Norge this World Cup."
            ENGLAND -> "A clean theme in the red and white of St George's Cross, with a navy accent — come on England, go the Three Lions this World Cup."
            GHANA -> "A vibrant theme in the red, gold, and green of the Ghanaian flag, crowned by the Black Star — go the Black Stars this World Cup."
            CROATIA -> "A bold theme in the red-and-white checkerboard and deep blue of the Croatian flag — naprijed Vatreni this World Cup."
            COLOMBIA -> "A sunny theme in the yellow, blue, and red of the Colombian flag — ¡vamos Colombia, go Los Cafeteros this World Cup!"
            PORTUGAL -> "A bold theme in the green and red of the Portuguese flag, with a golden accent — força Portugal, go A Seleção this World Cup."
            IRAN -> "A crisp theme in the green, white, and red of the Iranian flag — go Team Melli this World Cup."
            ALGERIA -> "A crisp theme in the green and white of the Algerian flag, with the red star and crescent — go Les Fennecs this World Cup."
            DR_CONGO -> "A vibrant theme in the sky blue, yellow, and red of the DR Congo flag — go the Leopards this World Cup."
            PANAMA -> "A clean theme in the red, white, and blue of the Panamanian flag — ¡arriba Panamá, go La Marea Roja this World Cup!"
            IRAQ -> "A bold theme in the red, white, and black of the Iraqi flag, with a green accent — go the Lions of Mesopotamia this World Cup."
            CZECHIA -> "A crisp theme in the red, white, and blue of the Czech flag — go Národní tým this World Cup."
            SOUTH_AFRICA -> "A vibrant theme in the green and gold of South Africa, with bold blue accents from the flag — go Bafana Bafana this World Cup."
            QATAR -> "A striking theme in the rich maroon and white of the Qatari flag — go the Maroons this World Cup."
            BOSNIA -> "A crisp theme in the blue, yellow, and white of the Bosnian flag — go the Dragons this World Cup."
            SCOTLAND -> "A bold theme in the blue and white of the Saltire of St Andrew — c'mon Scotland, go the Tartan Army this World Cup."
            PARAGUAY -> "A crisp theme in the red, white, and blue of the Paraguayan flag — ¡vamos Paraguay, go La Albirroja this World Cup!"
            ECUADOR -> "A vivid theme in the yellow, blue, and red of the Ecuadorian flag — ¡vamos Ecuador, go La Tri this World Cup!"
            TUNISIA -> "A bold theme in the red and white of the Tunisian flag, with its star and crescent — go the Eagles of Carthage this World Cup."
            SWEDEN -> "A bright theme in the blue and gold of the Swedish flag's Nordic cross — heja Sverige, go Blågult this World Cup."
            BELGIUM -> "A bold theme in the black, gold, and red of the Belgian flag — allez les Diables Rouges this World Cup."
            NEW_ZEALAND -> "A clean black-and-white theme inspired by the silver fern, with a flag-blue accent — go the All Whites this World Cup."
            SAUDI_ARABIA -> "A crisp theme in the green and white of the Saudi flag — go the Green Falcons this World Cup."
            SENEGAL -> "A vibrant theme in the green, gold, and red of the Senegalese flag, with its green star — go the Lions of Teranga this World Cup."
            JAPAN -> "A clean theme in the blue of Samurai Blue, with the red sun of the Hinomaru flag — ganbare Nippon this World Cup."
            JORDAN -> "A bold theme in the red, green, white, and black of the Jordanian flag — go Al-Nashama this World Cup."
            UZBEKISTAN -> "A bright theme in the blue, green, and white of the Uzbek flag, with red accents — go the White Wolves this World Cup."
            CABO_VERDE -> "A crisp theme in the blue, white, and red of the Cape Verdean flag, ringed by its golden stars — go the Blue Sharks this World Cup."
            IVORY_COAST -> "A vibrant theme in the orange, white, and green of the Ivorian flag — go Les Éléphants this World Cup."
            CURACAO -> "A bright theme in the blue, yellow, and white of the Curaçao flag — go the Blue Wave this World Cup."
            HAITI -> "A bold theme in the blue and red of the Haitian flag — go Les Grenadiers this World Cup."
            URUGUAY -> "A classic theme in the sky blue of La Celeste, crowned by the Sun of May — vamos Uruguay this World Cup."
            AUSTRIA -> "A crisp theme in the red and white of the Austrian flag — auf geht's, go Das Team this World Cup."
            TURKIYE -> "A bold theme in the red and white of the Turkish flag, with its crescent and star — haydi, go the Crescent-Stars this World Cup."

            // This branch for MATERIAL_YOU completes the exhaustive when, which covers all
            // ninety-four constants.
            MATERIAL_YOU -> "Android's own colour system. The palette is generated from your wallpaper and changes with it, paired with Google's Roboto Flex typeface."
        }
    }

    /**
     * True for nineteen constants, including IDE and all nine palettes its description names. This
     * list shares no constant with the codex, chaos and goofy lists, so at most one of the four
     * predicates holds for any theme. DEFAULT, MATERIAL_YOU and every nation return false from all
     * four.
     */
    fun isBold(): Boolean {
        return this in listOf(
            DRACULA, AYU, CATPPUCCIN, FORCES_1984, FAIRY_FLOSS, KAWAII_GUMMY, CLEAN_AF, CODE,
            IDE, SCRIBE_OF_BATTLE, NORD, STARCRAFT, SOLARIZED, GRUVBOX, SPACE_DWARF, SPACE,
            KANAGAWA, TOKYO_NIGHT, EVERFOREST
        )
    }

    /**
     * Both helpers work over the full values() array and do not depend on any instance.
     */
    companion object {
        /**
         * Walks values() in declaration order and returns the first constant whose key equals the
         * argument exactly. A key that matches nothing, including one that differs only in letter
         * case, gives null. Since find stops at the first match, a duplicated key would always
         * resolve to the earlier constant; the keys as written are all distinct.
         */
        fun fromKey(key: String): ThemeOption? {
            // values() creates a new array on each call, so every lookup costs a linear scan over
            // the ninety-four constants.
            return values().find { it.key == key }
        }

        /**
         * Applies no filter. Every constant comes back in declaration order as a new list on each
         * call, including the nine palettes and forty-eight nations that no Category lists.
         */
        fun getAllEnabled(): List<ThemeOption> {
            return values().toList()
        }
    }

    /**
     * Groups part of ThemeOption under four labels. Its displayName is this enum's own field and
     * is separate from ThemeOption.displayName.
     */
    enum class Category(val displayName: String) {
        POPULAR("Popular"),
        /**
         * The constant is named WARHAMMER, but the label it carries for display is "Tabletop".
         */
        WARHAMMER("Tabletop"),
        CHAOS_GODS("Chaos Gods"),
        FUN_AND_RETRO("Fun & Retro"),
        /**
         * The lone semicolon ends the entry list so that getThemes can be declared, and it lets
         * the trailing comma after FUN_AND_RETRO stand.
         */
        ;

        /**
         * Uses an exhaustive when over the four categories, so adding a category will not compile
         * until it has a list. Each call returns a new list in the written order. The four lists
         * share no theme. Together they cover thirty-seven of the ninety-four constants, and the
         * remaining fifty-seven (the nine editor palettes and the forty-eight nations) appear in
         * none of them.
         */
        fun getThemes(): List<ThemeOption> {
            return when (this) {
                // POPULAR holds five entries, among them IDE, which stands in for the nine
                // palettes it names but leaves out of every list.
                POPULAR -> listOf(
                    DEFAULT,
                    ELEVENTH_EDITION,
                    AOS_4TH_EDITION,
                    IDE,
                    MATERIAL_YOU
                )
                // Contains all seven codex-style themes plus RINGBEARER, TRENCH_CRUSADE and
                // STARCRAFT, none of which is codex-style.
                WARHAMMER -> listOf(HERESY, OLD_WORLD, BATTLECRY, BLACK_CODEX, ORANGE_CODEX, OLD_SCHOOL, SPIKE, RINGBEARER, TRENCH_CRUSADE, STARCRAFT)
                // Mirrors isChaosGod's list exactly, so the two have to change together.
                CHAOS_GODS -> listOf(CHAOS_BLUE, CHAOS_GREEN, CHAOS_PURPLE, CHAOS_RED, HORNED_RAT, FATHER_OF_DARKNESS)
                // Holds the four goofy themes, ten of the nineteen bold ones, CHRISTMAS, STEAM,
                // SOLARPUNK and WORLD_CUP. WORLD_CUP is the only entry whose description covers
                // the nation constants, and no nation is listed here or in any other category.
                FUN_AND_RETRO -> listOf(CLEAN_AF, CODE, SPACE_DWARF, SCRIBE_OF_BATTLE, VOXEL, SNES, PSX, GENESIS, FORCES_1984, FAIRY_FLOSS, KAWAII_GUMMY, CHRISTMAS, SPACE, STEAM, SOLARPUNK, WORLD_CUP)
            }
        }
    }
}
