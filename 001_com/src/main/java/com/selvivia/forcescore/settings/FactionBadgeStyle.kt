/*
 * Lists the faction badge styles with their labels and descriptions, and turns a stored name into
 * a style: fromName matches the exact enum name, and effective returns the TwoTone default unless
 * the user is Pro.
 */
package com.selvivia.forcescore.settings

/**
 * How faction badges are styled.
 */
enum class FactionBadgeStyle(val displayName: String, val description: String) {
    FollowsTheme("Follows Theme", "Theme colours on every badge, with each faction's own icon."),
    Tinted("Tinted", "Faction colour fill with a faint tinted icon."),
    TwoTone("Two-tone", "Faction colour fill with the accent colour icon and edge."),
    Inverted("Inverted", "Accent colour fill with a bold faction colour ring and icon."),
    Halo("Halo", "Faction colour fill with a separated accent colour halo.");

    companion object {
        val default: FactionBadgeStyle get() = TwoTone

        /**
         * Matches the entry name case-sensitively, so null, empty or unknown input returns
         * TwoTone.
         */
        fun fromName(name: String?): FactionBadgeStyle =
            entries.firstOrNull { it.name == name } ?: default

        /**
         * The style that actually applies — Pro-gated. Non-Pro users
         * always get [default].
         */
        fun effective(name: String?, isPro: Boolean): FactionBadgeStyle =
            if (isPro) fromName(name) else default
    }
}
