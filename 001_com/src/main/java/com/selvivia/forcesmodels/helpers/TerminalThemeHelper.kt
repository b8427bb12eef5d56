/*
 * Supplies fixed, theme-specific scripts of fake terminal sessions as plain data, for an animation
 * to play back. Each script is an ordered list of TerminalCommand entries, and each entry holds a
 * prompt prefix, a command or comment text, a line type and the output lines shown beneath it.
 * Callers go through the companion object: a theme key passed to commandsForTheme selects one of
 * three private builders, or an empty list for an unknown key. Nothing is executed or fetched,
 * since every output line is a literal string. The companion keeps no state, so calls need no
 * particular order, and each builder call creates a new list.
 */
package com.selvivia.forcesmodels.helpers

/**
 * Helper for managing retro terminal animations for different themes.
 * Provides simulated coding sequences for Solarized, Gruvbox, IDE, Dracula, and SpaceDwarf.
 */
class TerminalThemeHelper {

    /**
     * One scripted step. prefix is the prompt drawn before text, such as "λ " or "# ", and it
     * carries its own trailing space; no text in the shown scripts starts with a space. output is
     * the ordered list of lines displayed after the step. In all three scripts it is non-empty for
     * every COMMAND entry and empty for every COMMENT entry. Prefix lengths differ in UTF-16
     * units: "λ " has length 2, but the bat prompt has length 3 because the bat emoji is a
     * surrogate pair. Because this is a data class, two steps with equal fields compare equal.
     */
    data class TerminalCommand(
        val prefix: String,
        val text: String,
        val type: TerminalLineType,
        val output: List<String>
    )

    /**
     * Tags how a step is rendered. In every shown script, each step that uses the shared "# "
     * prefix is tagged COMMENT, and every other step is tagged COMMAND, so the prefix and the type
     * always agree. Output lines are not separate list entries; they sit inside the output list of
     * the step that produced them. A Kotlin when expression over this enum, used as a value, must
     * cover all three constants, so adding a constant forces every such branch to be updated
     * before the code compiles again.
     */
    enum class TerminalLineType {
        /**
         * Steps of this type pair the theme's prompt with a command line and then one or more
         * output lines. For example, the first Gruvbox step shows "λ forces --version" followed by
         * three version lines.
         */
        COMMAND,    // Prefixed command
        OUTPUT,     // Command output
        COMMENT     // Comment line
    }

    /**
     * Holds the public entry points, which are callable on the class without creating an instance.
     * commandsForTheme matches the key exactly and case-sensitively. "gruvbox", "solarized" and
     * "ide" all return the same 15-step Gruvbox script, "dracula" returns 15 steps and
     * "spacedwarf" returns 14. Any other key, such as "Gruvbox" with a capital G, returns an empty
     * list rather than throwing, so an empty result is the only sign of an unknown key.
     * supportedThemes returns the five accepted keys in a fixed order, and each of them maps to a
     * non-empty script. A new theme needs a branch in commandsForTheme and an entry in
     * supportedThemes to be both offered and filled.
     */
    companion object {
        /**
         * Get terminal command sequences for a specific theme
         */
        fun commandsForTheme(themeKey: String): List<TerminalCommand> = when (themeKey) {
            "gruvbox" -> gruvboxCommands()
            "solarized" -> gruvboxCommands() // Use Gruvbox as fallback
            "ide" -> gruvboxCommands()
            "dracula" -> draculaCommands()
            "spacedwarf" -> spaceDwarfCommands()
            else -> emptyList()
        }

        /**
         * Builds the script shared by the Gruvbox, Solarized and IDE keys, so any edit here
         * changes all three themes. This includes the theme set step, which prints "Applying
         * theme: Gruvbox" even under the other two keys. The script has 13 λ-prompted commands,
         * with comment steps at positions five and nine. Figures such as the mathhammer results
         * and query counts are typed in, not computed, so changing one does not update the others.
         * In the rule lookup box, escaped characters frame each row, and the text rows are padded
         * with spaces to a common length. Changing the wording without re-padding misaligns the
         * box in a fixed-width font.
         */
        private fun gruvboxCommands(): List<TerminalCommand> = listOf(
            // Version & System
            TerminalCommand("λ ", "forces --version", TerminalLineType.COMMAND,
                listOf("Forces Army Manager v2025.12", "Build: Kotlin 2.2.0 | Swift 6.0", "Engine: 1.47.0")),

            TerminalCommand("λ ", "system list --available", TerminalLineType.COMMAND,
                listOf(
                    "Available game systems:",
                    "• Warhammer 40,000 (10th Edition)",
                    "• Age of Sigmar (4th Edition)",
                    "• The Old World",
                    "• Horus Heresy (2nd Edition)",
                    "• Kill Team"
                )),

            // Wahapedia datasheet integration
            TerminalCommand("λ ", "datasheet sync --source=wahapedia", TerminalLineType.COMMAND,
                listOf(
                    "Connecting to Wahapedia API...",
                    "✓ Datasheets: 847 units cached",
                    "✓ Stratagems: 312 cached",
                    "✓ Detachments: 89 cached",
                    "Sync complete. Data up to date."
                )),

            // Roster operations
            TerminalCommand("λ ", "roster create --faction=space-marines --points=2000", TerminalLineType.COMMAND,
                listOf(
                    "Creating new roster...",
                    "Faction: Adeptus Astartes",
                    "Point limit: 2000",
                    "Detachment: Gladius Task Force",
                    "✓ Roster initialized"
                )),

            TerminalCommand("# ", "DA RED WUNZ GO FASTA!", TerminalLineType.COMMENT, emptyList()),

            // Unit management
            TerminalCommand("λ ", "unit search --name=\"Intercessor\" --faction=all", TerminalLineType.COMMAND,
                listOf(
                    "Searching unit database...",
                    "Found 3 results:",
                    "  [1] Intercessor Squad (Space Marines)",
                    "  [2] Primaris Intercessors (Deathwatch)",
                    "  [3] Intercessor Squad (Blood Angels)"
                )),

            // Cache management
            TerminalCommand("λ ", "cache status", TerminalLineType.COMMAND,
                listOf(
                    "Cache statistics:",
                    "Images: 2.4 GB (1,847 files)",
                    "Datasheets: 12.7 MB",
                    "Rules: 4.2 MB",
                    "Last purge: 3 days ago"
                )),

            // Mathhammer integration
            TerminalCommand("λ ", "mathhammer calculate --attacker=\"bolt-rifle\" --defender=T4-3+", TerminalLineType.COMMAND,
                listOf(
                    "Running probability analysis...",
                    "Expected hits: 5.00/10",
                    "Expected wounds: 3.33",
                    "Expected damage: 1.11 (after saves)",
                    "Efficiency: 33.3%"
                )),

            TerminalCommand("# ", "Multi-platform KMP FTW!", TerminalLineType.COMMENT, emptyList()),

            // Network & API
            TerminalCommand("λ ", "network status --api-health", TerminalLineType.COMMAND,
                listOf(
                    "Checking API endpoints...",
                    "✓ Wahapedia: Online (42ms)",
                    "✓ Firebase: Connected",
                    "✓ CDN: Operational",
                    "All systems nominal."
                )),

            // Database queries
            TerminalCommand("λ ", "db query --table=units --where=\"faction=Orks\" --count", TerminalLineType.COMMAND,
                listOf(
                    "Executing query...",
                    "SELECT COUNT(*) FROM units WHERE faction='Orks'",
                    "Result: 67 units found",
                    "Query time: 3ms"
                )),

            // Rule lookups
            TerminalCommand("λ ", "rule lookup \"lethal-hits\"", TerminalLineType.COMMAND,
                listOf(
                    "Searching rule database...",
                    "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557",
                    "\u2551 LETHAL HITS                          \u2551",
                    "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563",
                    "\u2551 Critical Hit Wounds automatically.   \u2551",
                    "\u2551 No roll required.                    \u2551",
                    "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"
                )),

            // Theme operations
            TerminalCommand("λ ", "theme set --name=gruvbox --apply", TerminalLineType.COMMAND,
                listOf(
                    "Applying theme: Gruvbox",
                    "✓ Colors updated",
                    "✓ Fonts loaded: FragmentMono",
                    "✓ Dynamic background: Terminal",
                    "Theme applied successfully."
                )),

            // Performance metrics
            TerminalCommand("λ ", "performance metrics --last-session", TerminalLineType.COMMAND,
                listOf(
                    "Session performance report:",
                    "Avg frame rate: 60 FPS",
                    "Memory usage: 187 MB",
                    "Network requests: 23",
                    "Roster loads: 8 (avg 0.4s)",
                    "No performance issues detected."
                )),

            // Random 40K wisdom
            TerminalCommand("λ ", "fortune | cowsay", TerminalLineType.COMMAND,
                listOf(
                    " _________________________________",
                    "< Only in death does duty end.   >",
                    " ---------------------------------",
                    "        \\   ^__^",
                    "         \\  (oo)\\_______",
                    "            (__)\\       )",
                    "                ||----w |",
                    "                ||     ||"
                ))
        )

        /**
         * Builds the Dracula script: 12 commands on the bat prompt, plus comment steps at
         * positions three, eight and twelve, for 15 entries in all. The neofetch output puts an
         * escaped block drawing on the left and an info column on the right. Runs of spaces inside
         * each row line that column up, and the last rows end in trailing spaces, so trimming or
         * editing a row shifts everything to its right. In the echo-chamber art, each "\\" in
         * source prints as a single backslash. The source rows therefore look wider than the
         * rendered rows, by one column per escape.
         */
        private fun draculaCommands(): List<TerminalCommand> = listOf(
            TerminalCommand("🦇 ", "forces --theme=dracula", TerminalLineType.COMMAND,
                listOf("Reality flickers. Shadows deepen.", "The night consumes all light...")),

            TerminalCommand("🦇 ", "void gaze --into-abyss", TerminalLineType.COMMAND,
                listOf(
                    "Peering beyond the veil...",
                    "Something stares back.",
                    "It knows your name.",
                    "It has always known."
                )),

            TerminalCommand("# ", "BLOOD FOR THE BLOOD GOD!", TerminalLineType.COMMENT, emptyList()),

            TerminalCommand("🦇 ", "summon --entity=ancient --from=beyond", TerminalLineType.COMMAND,
                listOf(
                    "Chanting in tongues long forgotten...",
                    "The barrier grows thin...",
                    "Something claws at reality...",
                    "⸸ IT AWAKENS ⸸"
                )),

            TerminalCommand("🦇 ", "whisper --forbidden-name", TerminalLineType.COMMAND,
                listOf(
                    "Speaking words that should not be spoken...",
                    "The air grows cold.",
                    "You feel watched by countless eyes.",
                    "Your sanity: [▓▓▓░░░░░░░] 30%"
                )),

            TerminalCommand("🦇 ", "neofetch", TerminalLineType.COMMAND,
                listOf(
                    "        \u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584         forces@chaos",
                    "     \u2584\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2584       \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",
                    "   \u2584\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2584      Game: W40K 10e",
                    "  \u2588\u2588\u2588\u2588\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2588\u2588\u2588\u2588      Faction: Chaos",
                    "  \u2588\u2588\u2588                \u2588\u2588\u2588      Points: 2000",
                    "  \u2588\u2588\u2588   \u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557   \u2588\u2588\u2588      Units: 12",
                    "  \u2588\u2588\u2588   \u2551 CHAOS  \u2551   \u2588\u2588\u2588      Theme: Dracula",
                    "  \u2588\u2588\u2588   \u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d   \u2588\u2588\u2588      ",
                    "  \u2588\u2588\u2588\u2588\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2588\u2588\u2588\u2588      ",
                    "   \u2580\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2580      "
                )),

            TerminalCommand("🦇 ", "reality status --check-coherence", TerminalLineType.COMMAND,
                listOf(
                    "Measuring dimensional integrity...",
                    "⚠ Fabric of space-time: WEAKENING",
                    "⚠ Things that should not be: APPROACHING",
                    "⸸ The boundary dissolves ⸸"
                )),

            TerminalCommand("# ", "The Warp hungers...", TerminalLineType.COMMENT, emptyList()),

            TerminalCommand("🦇 ", "dreams scan --for-corruption", TerminalLineType.COMMAND,
                listOf(
                    "Analyzing subconscious patterns...",
                    "Found: Whispers in the dark",
                    "Found: Shapes in the static",
                    "They have been speaking to you.",
                    "You just didn't know you were listening."
                )),

            TerminalCommand("🦇 ", "ritual begin --type=offering", TerminalLineType.COMMAND,
                listOf(
                    "Drawing sigils in blood...",
                    "The thirsting gods take notice.",
                    "🩸 The altar runs red 🩸",
                    "Something ancient smiles in the dark."
                )),

            TerminalCommand("🦇 ", "transform --embrace-change", TerminalLineType.COMMAND,
                listOf(
                    "Surrendering to the inevitable...",
                    "Bone reshapes. Flesh remembers.",
                    "What you were: forgotten.",
                    "What you become: perfection."
                )),

            TerminalCommand("# ", "Let the galaxy burn.", TerminalLineType.COMMENT, emptyList()),

            TerminalCommand("🦇 ", "pact forge --with-nameless-ones", TerminalLineType.COMMAND,
                listOf(
                    "Reaching into the screaming void...",
                    "They hear you.",
                    "They answer.",
                    "The price is everything.",
                    "⸸ BOUND BY ETERNITY ⸸"
                )),

            TerminalCommand("🦇 ", "echo-chamber | listen", TerminalLineType.COMMAND,
                listOf(
                    "Tuning into the eternal frequencies...",
                    " _________________________________________",
                    "/  In the depths between stars, we wait. \\",
                    "|  In the silence between heartbeats,    |",
                    "\\  we whisper your true name.            /",
                    " -----------------------------------------",
                    "        \\   ,__,",
                    "         \\  (🦇)____",
                    "            (__)    )\\",
                    "             ⸸ ||--|| ⸸"
                )),

            TerminalCommand("🦇 ", "apocalypse status", TerminalLineType.COMMAND,
                listOf(
                    "Checking end times progression...",
                    "[▓▓▓▓▓▓▓▓▓░] 90% complete",
                    "Seals broken: 6/7",
                    "The final seal weakens.",
                    "Soon."
                ))
        )

        /**
         * Builds the Space Dwarf script on the gear prompt: 12 commands, plus comment steps at
         * positions four and nine, for 14 entries in all, one fewer than the other two scripts.
         * The kinhost status output frames its rows with escaped box characters, and each inner
         * row is padded with spaces to the width of the border. Edited text therefore needs
         * re-padding to stay aligned. Quoted sayings use \" escapes, which print as plain double
         * quotes. The closing fortune art writes each visible backslash as "\\", so its source
         * lines are longer than what is displayed.
         */
        private fun spaceDwarfCommands(): List<TerminalCommand> = listOf(
            TerminalCommand("⚙ ", "votann --interface-connect", TerminalLineType.COMMAND,
                listOf(
                    "Establishing Fane connection...",
                    "Ancestor Core online. Wisdom flows.",
                    "Processing 10,000 years of data..."
                )),

            TerminalCommand("⚙ ", "kinhost status --prosperity-index", TerminalLineType.COMMAND,
                listOf(
                    "Querying Hold systems...",
                    "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510",
                    "\u2502 KINHOST STATUS                     \u2502",
                    "\u2502 Population: Thriving               \u2502",
                    "\u2502 Resources: Abundant                \u2502",
                    "\u2502 Cloning Vats: Operating (99.7%)    \u2502",
                    "\u2502 Ironkin Units: 847 active          \u2502",
                    "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518"
                )),

            TerminalCommand("⚙ ", "grudge list --sort-by-severity", TerminalLineType.COMMAND,
                listOf(
                    "Accessing Votannic Archives...",
                    "⚠ CRITICAL: Greenskin incursion (Sector 7)",
                    "⚠ HIGH: Aeldari theft of mineral rights",
                    "⚠ MEDIUM: 47 trade violations logged",
                    "The Ancestors remember all debts."
                )),

            TerminalCommand("# ", "BY THE FOUR PILLARS: CRUCIBLE, FORGE, VOTANN, HEARTH.", TerminalLineType.COMMENT, emptyList()),

            TerminalCommand("⚙ ", "judgment-token status", TerminalLineType.COMMAND,
                listOf(
                    "Calculating tactical markers...",
                    "Priority targets marked: 12",
                    "Tokens applied. The enemy is judged.",
                    "Ancestors guide our aim."
                )),

            TerminalCommand("⚙ ", "prospect scan --sector=galactic-core --minerals", TerminalLineType.COMMAND,
                listOf(
                    "Scanning for resources...",
                    "▓▓▓▓▓▓▓▓▓▓ 100%",
                    "Rich deposits detected. Mark for extraction.",
                    "Coordinating mining operations..."
                )),

            TerminalCommand("⚙ ", "ancestor --query=\"wisdom of the Kin\"", TerminalLineType.COMMAND,
                listOf(
                    "\"We do not forget. We do not forgive.\"",
                    "\"Family; duty; Hearth.\"",
                    "\"Value what endures.\"",
                    "  — The Votann speaks"
                )),

            TerminalCommand("⚙ ", "void-engine engage --destination=new-prospect", TerminalLineType.COMMAND,
                listOf(
                    "Charging void drives...",
                    "Warp translation in 3... 2... 1...",
                    "Translation successful.",
                    "New world awaits. New riches to claim."
                )),

            TerminalCommand("# ", "The Hold endures. The Kin prevail.", TerminalLineType.COMMENT, emptyList()),

            TerminalCommand("⚙ ", "ironkin diagnostic --unit-alpha-7", TerminalLineType.COMMAND,
                listOf(
                    "Running system check on Ironkin Alpha-7...",
                    "Combat protocols: Optimal",
                    "Loyalty core: Unwavering",
                    "They are Kin. They are family."
                )),

            TerminalCommand("⚙ ", "cloneskein status --generation=current", TerminalLineType.COMMAND,
                listOf(
                    "Checking genetic heritage protocols...",
                    "Current generation: 247th",
                    "Variance from baseline: <0.01%",
                    "Perfection through iteration.",
                    "The bloodline continues."
                )),

            TerminalCommand("⚙ ", "trade-routes analyze --profit-margin", TerminalLineType.COMMAND,
                listOf(
                    "Calculating mercantile efficiency...",
                    "Active contracts: 89",
                    "Profit margin: +342% (optimal)",
                    "The Leagues prosper through commerce.",
                    "Honor and coin go hand in hand."
                )),

            TerminalCommand("⚙ ", "hearth oath recite", TerminalLineType.COMMAND,
                listOf(
                    "Speaking the words of our ancestors...",
                    "\"By Hearth and Hold, we stand united.\"",
                    "\"By Forge and Fane, we build eternal.\"",
                    "\"By blood and stone, we endure.\"",
                    "The oath binds us all."
                )),

            TerminalCommand("⚙ ", "fortune | kinscribe", TerminalLineType.COMMAND,
                listOf(
                    " ________________________________________",
                    "/ Prosperity is earned, not given.      \\",
                    "\\ The Ancestors reward the diligent.    /",
                    " ----------------------------------------",
                    "        \\   _____",
                    "         \\  |⚙ ⚙|",
                    "            |[O]|",
                    "            |___|"
                ))
        )

        /**
         * Get list of all supported themes for terminal animations
         */
        fun supportedThemes(): List<String> = listOf("solarized", "gruvbox", "ide", "dracula", "spacedwarf")
    }
}
