/*
 * Keeps a fixed list of emoji and label pairs and treats a leading emoji in a notes string as that
 * note's tag. extractTag finds the prefix, and stripTag uses it to drop the prefix. compose puts a
 * tag back in front of notes, so splitting and joining round-trip through the same plain string.
 */
package com.selvivia.forcesmodels

object EmojiTags {
    data class EmojiTag(val emoji: String, val label: String)

    private val tags = listOf(
        EmojiTag("❤️", "Heart"),
        EmojiTag("🛡️", "Shield"),
        EmojiTag("⚔️", "Sword"),
        EmojiTag("✅", "Check"),
        EmojiTag("⚠️", "Warning"),
        EmojiTag("⭐", "Star"),
        EmojiTag("🚩", "Flag"),
        EmojiTag("🔥", "Fire"),
        EmojiTag("💀", "Skull"),
        EmojiTag("🎯", "Target"),
        EmojiTag("⚡", "Lightning"),
        EmojiTag("💎", "Diamond"),
        EmojiTag("👑", "Crown"),
        EmojiTag("🚀", "Rocket"),
        EmojiTag("🪖", "Tank"),
        EmojiTag("😘", "Favorite"),
        EmojiTag("👍", "Good"),
        EmojiTag("🧠", "Smart"),
        EmojiTag("👎", "Bad"),
        EmojiTag("🖕", "Upset"),
        EmojiTag("💩", "Terrible"),
        EmojiTag("🌊", "Water"),
        EmojiTag("💨", "Air"),
        EmojiTag("🪨", "Earth"),
    )

    private val emojis: List<String> = tags.map { it.emoji }

    fun getTags(): List<EmojiTag> = tags
    fun getEmojis(): List<String> = emojis

    /**
     * True when the message begins with any listed emoji, so a tag followed by text still counts.
     */
    fun isEmoji(message: String): Boolean = emojis.any { message.startsWith(it) }

    /**
     * Returns the first listed emoji that prefixes the notes, checked in list order; null for null
     * notes or no match.
     */
    fun extractTag(notes: String?): String? {
        return notes?.let { n -> emojis.firstOrNull { n.startsWith(it) } }
    }

    fun stripTag(notes: String?): String? {
        if (notes == null) return null
        val tag = extractTag(notes)
        return if (tag != null) {
            val stripped = notes.substring(tag.length)
            // A blank remainder becomes null, so "⭐ " strips to null rather than a single space.
            if (stripped.isBlank()) null else stripped
        } else {
            notes.ifBlank { null }
        }
    }

    fun compose(tag: String?, notes: String?): String? {
        // Null parts count as empty, so compose(null, null) or any all-blank result gives null.
        val combined = (tag ?: "") + (notes ?: "")
        return combined.ifBlank { null }
    }
}
