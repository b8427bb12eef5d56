package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.SharedExpandableText
import com.selvivia.forcescore.compose.unitdetail.waos4eAbilitiesSection
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eSelection

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_flag_24

import org.jetbrains.compose.resources.painterResource

/**
 * Shared composable that renders a subdivision's contents: header card,
 * selections, and visible rules.
 */
@Composable
fun SharedSubdivisionDetailView(
    subdivision: SubdivisionInterface,
    abilityTextLineLimit: Int = 0,
    lazyListState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
) {
    // Both views use the same pattern: the header is one item, and every other item gets an
    // explicit key. Keys let the list keep scroll position and item state tied to content when the
    // data changes.
    LazyColumn(
        state = lazyListState,
        modifier = modifier.fillMaxSize(),
    ) {
        item {
            SharedSubdivisionDetailHeader(subdivision)
        }

        // Every top-level selection and its whole nested tree go into this single keyed item. The
        // tree is therefore composed all at once rather than lazily row by row. The item is
        // skipped entirely when there are no selections, so no empty block appears.
        if (subdivision.selections.isNotEmpty()) {
            item(key = "selections") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    subdivision.selections.forEach { selection ->
                        SharedGenericSelectionRow(selection, abilityTextLineLimit)
                    }
                }
            }
        }

        // Hidden rules are removed before keys are assigned. The index in each rule key therefore
        // counts only visible rules.
        val visibleRules = subdivision.rules.filter { !it.isHidden }
        if (visibleRules.isNotEmpty()) {
            // The key combines the position with the rule name. Two visible rules with the same
            // name, e.g. both "Aura" at positions 0 and 2, still get distinct keys ("rule_0_Aura"
            // and "rule_2_Aura"). LazyColumn requires item keys to be unique.
            visibleRules.forEachIndexed { index, rule ->
                item(key = "rule_${index}_${rule.name}") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Text(
                            rule.name,
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                        SharedExpandableText(
                            rule.value,
                            lineLimit = abilityTextLineLimit,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                    // The divider sits inside the same item as the rule's Column. Each rule
                    // therefore scrolls and recycles together with its separator.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 16.dp),
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
                    )
                }
            }
        }
    }
}

/**
 * Top-level selection detail view — renders a selection's nested selections.
 */
@Composable
fun SharedSelectionDetailView(
    selection: SelectionInterface,
    abilityTextLineLimit: Int = 0,
    lazyListState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        state = lazyListState,
        modifier = modifier.fillMaxSize(),
    ) {
        // When a selection has no nested selections, the list shows a single empty-state item
        // instead of rows.
        val hasNestedSelections = selection.selections.isNotEmpty()

        if (hasNestedSelections) {
            selection.selections.forEachIndexed { index, child ->
                // WAOS4e selections carry categorized abilities; render them via the
                // shared abilities section instead of the generic row.
                val aosSelection = child as? WAOS4eSelection
                // The four ability groups are joined in a fixed order: prayer, spell, active,
                // passive. A child that is not a WAOS4eSelection gets an empty list, as does one
                // with no abilities in any group. Either way it falls through to the generic row
                // below.
                val subclassAbilities = if (aosSelection != null) {
                    aosSelection.prayerAbilities + aosSelection.spellAbilities + aosSelection.activeAbilities + aosSelection.passiveAbilities
                } else emptyList()

                if (subclassAbilities.isNotEmpty()) {
                    // This branch calls an extension on the LazyListScope and passes only the
                    // combined abilities with no header. The child's name, rules and nested
                    // selections are not passed here. The key prefix includes the child's index,
                    // so abilities of different children cannot collide on keys.
                    waos4eAbilitiesSection(
                        header = null,
                        abilities = subclassAbilities,
                        keyPrefix = "selection_${index}_ability",
                        abilityTextLineLimit = abilityTextLineLimit,
                    )
                } else {
                    // The index comes first in the key, so children sharing a name still get
                    // unique keys.
                    item(key = "selection_${index}_${child.name}") {
                        SharedGenericSelectionRow(child, abilityTextLineLimit)
                    }
                }
            }
        } else {
            item(key = "selection_empty") { SelectionEmptyContent() }
        }
    }
}

/**
 * Renders one selection as a block, then recurses into its children. The left inset is 16 +
 * indentLevel × 12 dp, so level 0 is 16 dp and level 2 is 40 dp. There is no depth limit;
 * recursion ends only where a selection has no children.
 */
@Composable
private fun SharedGenericSelectionRow(
    selection: SelectionInterface,
    abilityTextLineLimit: Int,
    indentLevel: Int = 0,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (16 + indentLevel * 12).dp, top = 6.dp, end = 16.dp, bottom = 2.dp),
    ) {
        Text(
            selection.name,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
        )
        // An ability whose name equals the selection's name gets no heading of its own. This
        // avoids printing the same title twice; only its text is shown under the selection
        // heading.
        selection.abilities.forEach { ability ->
            if (ability.name != selection.name) {
                Text(
                    ability.name,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            SharedExpandableText(
                ability.value,
                lineLimit = abilityTextLineLimit,
                modifier = Modifier.padding(vertical = 2.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
        // Rules follow the same name-suppression rule as abilities. Hidden rules are skipped
        // entirely, heading and text alike.
        selection.rules.forEach { rule ->
            if (!rule.isHidden) {
                if (rule.name != selection.name) {
                    Text(
                        rule.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                SharedExpandableText(
                    rule.value,
                    lineLimit = abilityTextLineLimit,
                    modifier = Modifier.padding(vertical = 2.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.tertiary,
                )
            }
        }
    }

    // Children are emitted after the parent's Column closes, so they are siblings in the caller's
    // layout rather than nested inside the parent's padding. This is why the indent is computed
    // from indentLevel instead of accumulating.
    selection.selections.forEach { child ->
        SharedGenericSelectionRow(child, abilityTextLineLimit, indentLevel + 1)
    }

    // The divider is drawn after all descendants, so a parent's line appears below its whole
    // subtree. Its inset matches this level's text indent.
    HorizontalDivider(
        modifier = Modifier.padding(start = (16 + indentLevel * 12).dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
    )
}

@Composable
private fun SharedSubdivisionDetailHeader(subdivision: SubdivisionInterface) {
    // The card shows, in order: the subdivision type, then a row of cost pills followed by the
    // effective name, then an optional subfaction line, then an optional tertiary cost.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                subdivision.type,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
            )
            // Cost & name row
            Row(
                modifier = Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cost labels come from the game system rather than being fixed strings, so the
                // same header serves any system.
                SharedPrimaryCostPill(subdivision.primaryCost, costName = subdivision.gameSystem.primaryCostName())
                // The secondary cost is optional. The 2 dp spacer is added only alongside its
                // pill, so a subdivision without one shows the primary pill directly before the 6
                // dp gap and the name.
                subdivision.secondaryCost?.let {
                    Spacer(Modifier.width(2.dp))
                    SharedSecondaryCostPill(it, costName = subdivision.gameSystem.secondaryCostName())
                }
                Spacer(Modifier.width(6.dp))
                Text(
                    subdivision.effectiveName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
            // Subfaction label
            subdivision.subfactionDisplayName()?.let { label ->
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The flag is decorative and has no content description. The subfaction text
                    // next to it carries the meaning.
                    Icon(
                        painter = painterResource(Res.drawable.symbol_flag_24),
                        contentDescription = null,
                        modifier = Modifier.padding(end = 4.dp).size(14.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        label,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // Tertiary cost — hidden when null, empty, or "0"
            subdivision.tertiaryCost?.let { tertiary ->
                if (tertiary.isNotEmpty() && tertiary != "0") {
                    // The spacer lives inside the check, so no blank gap is left when the tertiary
                    // pill is hidden.
                    Spacer(modifier = Modifier.height(4.dp))
                    SharedTertiaryCostPill(tertiary)
                }
            }
        }
    }
}
