package com.selvivia.forcesmodels.warhammer40k

import com.selvivia.bsparse.vo.SelectionAssociationVO
import com.selvivia.bsparse.vo.SelectionIncomingAssociationVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AppCopy

/**
 * Leader and support attachments between unit selections, derived from the `Leader` / `Support`
 * ability text of the attaching selection.
 *
 * Attachment is stored in the leader's `attached` field and, optionally, as an outgoing
 * "Leading" / "Supporting" group association to the target's selection id.
 */
object LeaderAttachments {

    /** Group ids and option id prefixes for leader and support attachment sections. */
    internal const val LEADERS_GROUP_ID = "__leaders__"
    internal const val LEADER_OPTION_PREFIX = "__leader_"
    internal const val SUPPORT_GROUP_ID = "__support__"
    internal const val SUPPORT_OPTION_PREFIX = "__support_"

    enum class AttachmentRole(val abilityName: String) {
        LEADER("Leader"),
        SUPPORT("Support"),
    }

    private val headerRegex =
        Regex("this (?:model|unit) can be attached to the following units?:", RegexOption.IGNORE_CASE)
    private val bulletMarkers = listOf("-", "■", "•", "*")
    private val attachmentAssociationNames = mapOf(
        "leading" to AttachmentRole.LEADER,
        "supporting" to AttachmentRole.SUPPORT,
    )

    /** Description of the named ability profile on [selection], or else on one of its nested selections. */
    private fun abilityDescription(selection: SelectionVO, abilityName: String): String? {
        // The selection's own profiles are checked first. A blank description counts as absent, so
        // the search goes on into the nested selections, depth first, and the first match in child
        // order wins.
        selection.profiles
            ?.firstOrNull { it.typeName.equals("Abilities", ignoreCase = true) && it.name.equals(abilityName, ignoreCase = true) }
            ?.characteristicList?.firstOrNull { it.name == "Description" }
            ?.value()?.takeIf { it.isNotBlank() }
            ?.let { return it }

        selection.selections?.forEach { child ->
            abilityDescription(child, abilityName)?.let { return it }
        }
        return null
    }

    /** The `Leader` ability description on a character selection, if it has one. */
    fun leaderAbilityText(selection: SelectionVO): String? =
        abilityDescription(selection, AttachmentRole.LEADER.abilityName)

    /**
     * Roles are tried in enum order, so a selection with both a Leader and a Support ability is
     * reported as LEADER.
     */
    fun attachmentRole(selection: SelectionVO): AttachmentRole? =
        AttachmentRole.entries.firstOrNull { role -> abilityDescription(selection, role.abilityName) != null }

    /**
     * Extracts the eligible bodyguard unit names from the leader-ability text:
     *
     * > This model can be attached to the following units:
     * > - <Bodyguard Unit 1>
     * > - <Bodyguard Unit 2>
     */
    fun parseAttachableUnitNames(description: String): List<String> {
        val match = headerRegex.find(description) ?: return emptyList()
        // The remainder begins on the header line itself, just after the colon, so the first
        // element of `lines` is whatever text follows the header on that line.
        val remainder = description.substring(match.range.last + 1)
        val lines = remainder.lines()

        // Units may also be listed comma-separated on the header line itself.
        val firstLine = lines.firstOrNull().orEmpty()
        // Text after the header on the same line is read as a comma list, and any bulleted lines
        // below are then ignored. For example, "...following units: Intercessors, Hellblasters"
        // gives ["intercessors", "hellblasters"].
        if (normalize(firstLine).isNotEmpty()) {
            return firstLine.split(",").map { normalize(it) }.filter { it.isNotEmpty() }
        }

        val names = mutableListOf<String>()
        // The first line was already checked above and is blank after normalizing, so it is
        // skipped here.
        lines.drop(1).forEach { line ->
            val trimmed = line.trim()
            // Blank lines before the first name are skipped. A blank line after at least one name
            // ends the list.
            if (trimmed.isEmpty()) {
                if (names.isNotEmpty()) return names
                return@forEach
            }
            // A line without a bullet ends the list. If no names were collected yet, that line is
            // taken as the only name and returned.
            val marker = bulletMarkers.firstOrNull { trimmed.startsWith(it) }
                ?: return if (names.isNotEmpty()) names else {
                    val fallback = normalize(trimmed)
                    if (fallback.isNotEmpty()) names.apply { add(fallback) } else names
                }
            // The dash marker has to be removed here because `normalize` strips only `^` and `*`.
            val name = normalize(trimmed.removePrefix(marker))
            if (name.isNotEmpty()) names.add(name)
        }
        return names
    }

    /**
     * Tokens that can identify a unit selection when matching against ability text. Includes the
     * base unit name, any custom name and every category name.
     */
    fun unitMatchTokens(unit: SelectionVO): Set<String> {
        val tokens = mutableSetOf(normalize(unit.name))
        unit.customName?.let { tokens.add(normalize(it)) }
        unit.categories?.forEach { category ->
            tokens.add(normalize(category.name))
        }
        // A blank name, custom name or category normalizes to "". Dropping it keeps the empty-set
        // check in `eligibleAttachersForUnit` meaningful.
        tokens.remove("")
        return tokens
    }

    /**
     * Selections among [forceSelections] that can attach to [unit] in [role], based on their own
     * ability text. Excludes the unit itself, so a character is not offered as an attacher of itself.
     */
    fun eligibleAttachersForUnit(
        unit: SelectionVO,
        forceSelections: List<SelectionVO>,
        role: AttachmentRole,
    ): List<SelectionVO> {
        val tokens = unitMatchTokens(unit)
        if (tokens.isEmpty()) return emptyList()
        return forceSelections.filter { candidate ->
            candidate.id != unit.id &&
                abilityDescription(candidate, role.abilityName)
                    ?.let { parseAttachableUnitNames(it) }
                    ?.any { it in tokens } == true
        }
    }

    fun eligibleLeadersForUnit(unit: SelectionVO, forceSelections: List<SelectionVO>): List<SelectionVO> =
        eligibleAttachersForUnit(unit, forceSelections, AttachmentRole.LEADER)

    /**
     * Normalizes a unit name for matching: strips `^` and `*` markers, unifies dash variants,
     * trims and collapses whitespace and lowercases.
     */
    fun normalize(name: String): String =
        name
            .replace("^", "")
            .replace("*", "")
            .replace('‐', '-')
            .replace('‑', '-')
            .replace('–', '-')
            .trim()
            .replace(Regex("\\s+"), " ")
            .lowercase()

    private fun isAttachmentAssociation(association: SelectionAssociationVO): Boolean =
        association.name?.lowercase() in attachmentAssociationNames &&
            (association.type == null || association.type.equals("outgoing", ignoreCase = true))

    fun outgoingAttachment(leader: SelectionVO): SelectionAssociationVO? =
        leader.associations?.firstOrNull(::isAttachmentAssociation)

    fun persistedRole(leader: SelectionVO): AttachmentRole? {
        val name = outgoingAttachment(leader)?.name?.lowercase() ?: return null
        return attachmentAssociationNames[name]
    }

    /**
     * A non-blank `attached` value wins over the association target. Blank values on either side
     * count as unattached.
     */
    fun attachedUnitId(leader: SelectionVO): String? =
        leader.attached?.takeIf { it.isNotBlank() }
            ?: outgoingAttachment(leader)?.to?.takeIf { it.isNotBlank() }

    fun isAttachedTo(leader: SelectionVO, unitId: String): Boolean =
        attachedUnitId(leader) == unitId

    /**
     * Attaches [leader] to the unit with [unitId] through the `attached` field, dropping any
     * attachment association.
     */
    fun attach(leader: SelectionVO, unitId: String) {
        // Only the leader is changed here. Incoming associations on units are left as they are.
        leader.attached = unitId
        removeOutgoingAttachment(leader)
    }

    /**
     * Attaches [leader] to [unit]. When [associationId] is given, also records an outgoing group
     * association on the leader and a matching incoming one on the unit.
     */
    fun attach(leader: SelectionVO, unit: SelectionVO, role: AttachmentRole, associationId: String?) {
        leader.attached = unit.id
        removeOutgoingAttachment(leader)
        if (associationId.isNullOrBlank()) return

        // The association name comes from the map key, so LEADER becomes "Leading" and SUPPORT
        // becomes "Supporting". `first` would throw for a role missing from the map.
        val name = attachmentAssociationNames.entries.first { it.value == role }.key
            .replaceFirstChar { it.uppercase() }
        leader.associations = ArrayList((leader.associations ?: emptyList()) + SelectionAssociationVO(
            unit.id,
            associationId,
            "outgoing",
            name,
            "group",
        ))
        // Earlier incoming entries from this leader are dropped before adding the new one, so
        // re-attaching to the same unit does not duplicate it.
        unit.incomingAssociations = ArrayList((unit.incomingAssociations ?: emptyList())
            .filterNot { it.from == leader.id } + SelectionIncomingAssociationVO(
            leader.id,
            associationId,
            "1",
            "incoming",
            name,
            "group",
        ))
    }

    /** Detaches [leader], clearing both the `attached` field and the association. */
    fun detach(leader: SelectionVO) {
        leader.attached = null
        removeOutgoingAttachment(leader)
    }

    /** Detaches [leader] and removes its incoming association from the unit in [forceSelections] as well. */
    fun detach(leader: SelectionVO, forceSelections: List<SelectionVO>) {
        // The target id must be read before `detach(leader)`, because that call clears both
        // `attached` and the association that the lookup relies on.
        val unitId = attachedUnitId(leader)
        detach(leader)
        val unit = unitId?.let { id -> forceSelections.firstOrNull { it.id == id } } ?: return
        val incoming = unit.incomingAssociations?.filterNot { it.from == leader.id }
        // A list left empty is stored as null rather than as an empty list.
        unit.incomingAssociations = incoming?.takeIf { it.isNotEmpty() }
            ?.let { ArrayList(it) }
    }

    private fun removeOutgoingAttachment(leader: SelectionVO) {
        val associations = leader.associations ?: return
        // When there is nothing to remove, the existing list instance is kept unchanged.
        if (associations.none(::isAttachmentAssociation)) return
        leader.associations = associations.filterNot(::isAttachmentAssociation)
            .takeIf { it.isNotEmpty() }
            ?.let { ArrayList(it) }
    }

    /** Detaches every leader attached to the selection with [removedSelectionId]. */
    fun cleanupAttachmentsTo(removedSelectionId: String, forceSelections: List<SelectionVO>) {
        // The single-argument `detach` is used here, so the removed selection's incoming
        // associations are not touched.
        forceSelections.filter { attachedUnitId(it) == removedSelectionId }.forEach(::detach)
    }

    /**
     * One pass over [siblings] (the selections of a single owner) building the lookup maps
     * bodyguard id -> attached leaders, and leader id -> attached bodyguard. Both directions are
     * derived from the same `associations` / `attached` data, so they can never disagree.
     */
    fun buildIndex(siblings: List<SelectionVO>): LeaderAttachmentIndex {
        // If ids are duplicated, the last sibling with that id is the one that is kept.
        val byId = siblings.associateBy { it.id }
        val bodyguardToLeaders = mutableMapOf<String, MutableList<SelectionVO>>()
        val leaderToBodyguard = mutableMapOf<String, SelectionVO>()
        siblings.forEach { candidate ->
            val targetId = attachedUnitId(candidate) ?: return@forEach
            // A target outside [siblings] is ignored, so that leader gets no entry in either map.
            val bodyguard = byId[targetId] ?: return@forEach
            bodyguardToLeaders.getOrPut(targetId) { mutableListOf() }.add(candidate)
            leaderToBodyguard[candidate.id] = bodyguard
        }
        return LeaderAttachmentIndex(bodyguardToLeaders, leaderToBodyguard)
    }

    /**
     * Resolved leader/bodyguard graph for one owner. [bodyguardIdToLeaders] maps a bodyguard
     * selection id to its attached leaders (in sibling order); [leaderIdToBodyguard] maps a leader
     * selection id to the bodyguard it attaches to.
     */
    data class LeaderAttachmentIndex(
        val bodyguardIdToLeaders: Map<String, List<SelectionVO>>,
        val leaderIdToBodyguard: Map<String, SelectionVO>,
    ) {
        /**
         * Both maps gain entries together in `buildIndex`, so checking one of them is enough.
         */
        val isEmpty: Boolean get() = leaderIdToBodyguard.isEmpty()

        fun attachmentLabel(selectionId: String): String? {
            // If a selection is both a bodyguard and a leader, the "led by" label takes
            // precedence. Custom names are preferred over base names.
            bodyguardIdToLeaders[selectionId]?.takeIf { it.isNotEmpty() }?.let { leaders ->
                return AppCopy.ledByLabel(leaders.joinToString(", ") { it.customName ?: it.name })
            }
            leaderIdToBodyguard[selectionId]?.let { bodyguard ->
                return AppCopy.leadsLabel(bodyguard.customName ?: bodyguard.name)
            }
            return null
        }
    }
}
