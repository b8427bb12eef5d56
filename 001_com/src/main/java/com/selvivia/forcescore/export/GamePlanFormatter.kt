/*
 * Turns a GamePlan into Markdown or plain share text, building one intermediate list of sections
 * so that both outputs carry the same content in the same order. sectionsOf leaves out any field
 * that is null, blank or empty and wraps the rest as typed blocks. Each public renderer then walks
 * that list and maps each block kind to its own syntax. No state is kept between calls.
 */
package com.selvivia.forcescore.export

import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.viewmodels.GamePlan
import com.selvivia.forcesmodels.viewmodels.TurnPlan

/**
 * Renders a [GamePlan] into shareable formats (Markdown, plain-text). Pure string functions.
 */
object GamePlanFormatter {

    /**
     * Only asShareText adds the title and footer; the Markdown output has neither.
     */
    private const val SHARE_TITLE = "\uD83C\uDFAF Game Plan"
    private const val SHARE_FOOTER = "Generated with Forces App"

    // ─── Structured content (single source for both formats) ─────────────────────────────

    private sealed interface Block {
        /**
         * Each renderer has a when over these kinds, so adding a kind means adding a branch to
         * both renderers.
         */
        data class SubHeading(val text: String) : Block
        data class Paragraph(val text: String) : Block
        data class Emphasis(val text: String) : Block
        data class Bullet(val text: String) : Block
        data class Labelled(val label: String, val body: String) : Block
    }

    private data class Section(val emoji: String, val title: String, val blocks: List<Block>)

    /**
     * The section order is fixed here: strategy, deployment, turns, roles, synergies, stratagems,
     * scoring, counterplay, notes. A plan whose fields are all blank or empty yields no sections
     * at all.
     */
    private fun sectionsOf(gamePlan: GamePlan): List<Section> = buildList {
        paragraphSection("\uD83D\uDCCB", "Overall Strategy", gamePlan.overallStrategy)
        paragraphSection("\uD83C\uDFC1", "Deployment", gamePlan.deploymentAdvice)
        if (gamePlan.turnByTurnPlan.isNotEmpty()) {
            add(Section("\uD83D\uDCCA", "Turn-by-Turn Plan",
                gamePlan.turnByTurnPlan.flatMap { turnBlocks(it) }))
        }
        if (gamePlan.unitRoles.isNotEmpty()) {
            add(Section("\uD83C\uDF96", "Unit Roles",
                gamePlan.unitRoles.map { role ->
                    // Primary role + tactics concatenated, skipping blanks.
                    val detail = listOf(role.primaryRole, role.tactics).filter { it.isNotBlank() }.joinToString(". ")
                    // For example, primaryRole "Hold midfield" and tactics "Screen" give "Hold
                    // midfield. Screen". When both are blank the block is still added with an
                    // empty body, unlike the per-turn labelled helper.
                    Block.Labelled(role.unitName, detail)
                }))
        }
        /**
         * Synergy entries become bullets without a blank check, whereas per-turn key actions are
         * filtered.
         */
        if (gamePlan.synergies.isNotEmpty()) {
            add(Section("\uD83D\uDD17", "Synergies",
                gamePlan.synergies.map { Block.Bullet(it) }))
        }
        if (gamePlan.keyStratagems.isNotEmpty()) {
            add(Section("\u26A1", "Key Stratagems",
                gamePlan.keyStratagems.map { Block.Labelled(it.stratagem, it.whenToUse) }))
        }
        paragraphSection("\uD83C\uDFAF", "Scoring Strategy", gamePlan.scoringStrategy)
        paragraphSection("\u2694\uFE0F", "Counterplay", gamePlan.counterplayTips)
        paragraphSection("\uD83D\uDCDD", "Additional Notes", gamePlan.additionalNotes)
    }

    /**
     * Each turn opens with a heading taken from AppCopy for its turn number. An optional
     * objectives line, the non-blank key actions and then the phase lines follow in a fixed order,
     * and each phase line is skipped when null or blank.
     */
    private fun turnBlocks(turn: TurnPlan): List<Block> = buildList {
        add(Block.SubHeading(AppCopy.gamePlanPdfTurnHeading(turn.turn)))
        if (turn.objectives.isNotBlank()) add(Block.Emphasis(turn.objectives))
        turn.keyActions.filter { it.isNotBlank() }.forEach { add(Block.Bullet(it)) }
        labelled("Movement", turn.movementPhase)
        labelled("Shooting", turn.shootingPhase)
        labelled("Combat", turn.combatPhase)
        labelled("Scoring", turn.scoring)
        labelled("Stratagems", turn.keyStratagems)
    }

    /** Adds a [Block.Labelled] only when [body] is non-blank (shared by the per-turn labelled runs). */
    private fun MutableList<Block>.labelled(label: String, body: String?) {
        if (!body.isNullOrBlank()) add(Block.Labelled(label, body))
    }

    /** Adds a single-paragraph [Section] only when [body] is non-blank. */
    private fun MutableList<Section>.paragraphSection(emoji: String, title: String, body: String?) {
        if (!body.isNullOrBlank()) add(Section(emoji, title, listOf(Block.Paragraph(body))))
    }

    // ─── Public renderers ────────────────────────────────────────────────────────────────

    /** Markdown report (h2 sections, h3 turn headings, bullets). */
    fun asMarkdown(plan: GamePlan): String {
        val out = StringBuilder()
        // Markdown section headings are h2 and drop the emoji; turn headings get a leading newline
        // so a blank line precedes each one.
        sectionsOf(plan).forEach { section ->
            out.append("## ${section.title}\n")
            section.blocks.forEach { block ->
                when (block) {
                    is Block.SubHeading -> out.append("\n### ${block.text}\n")
                    is Block.Paragraph -> out.append("${block.text}\n")
                    is Block.Emphasis -> out.append("*${block.text}*\n")
                    is Block.Bullet -> out.append("- ${block.text}\n")
                    is Block.Labelled -> out.append("- **${block.label}:** ${block.body}\n")
                }
            }
            // This blank line separates sections. The one after the last section is removed by the
            // trimEnd below.
            out.append("\n")
        }
        // Trailing whitespace is trimmed so the report ends with exactly one newline. With no
        // sections at all, the result is just "\n".
        return out.toString().trimEnd() + "\n"
    }

    /** Flat plain-text for sharing. */
    fun asShareText(plan: GamePlan): String {
        val out = StringBuilder()
        out.append("$SHARE_TITLE\n\n")
        sectionsOf(plan).forEach { section ->
            out.append("${section.emoji} ${section.title}\n")
            // Plain text drops the heading and emphasis markup. Bullets and labelled lines are
            // indented two spaces behind a bullet character.
            section.blocks.forEach { block ->
                when (block) {
                    is Block.SubHeading -> out.append("${block.text}\n")
                    is Block.Paragraph -> out.append("${block.text}\n")
                    is Block.Emphasis -> out.append("${block.text}\n")
                    is Block.Bullet -> out.append("  \u2022 ${block.text}\n")
                    is Block.Labelled -> out.append("  \u2022 ${block.label}: ${block.body}\n")
                }
            }
            out.append("\n")
        }
        out.append("$SHARE_FOOTER\n")
        // This output is not trimmed, so it ends with the footer line. With no sections it holds
        // only the title, a blank line and the footer.
        return out.toString()
    }
}
