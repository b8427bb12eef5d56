/*
 * Adds a WAOS4e unit's abilities to a caller's lazy list as items, so it must be called inside a
 * LazyColumn content block next to the other sections. Each ability's text passes through
 * WAOS4eAbilitiesSectionCaretKeywords before SharedExpandableText shows it, and the caller's line
 * limit is passed on unchanged.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.SharedExpandableText
import com.selvivia.forcesmodels.AbilityInterface

/**
 * Lazy-list items for WAOS4e abilities: an optional [header] item, then one item per ability
 * (name and text), in the given order, keyed by [keyPrefix] and the index.
 */
fun LazyListScope.waos4eAbilitiesSection(
    header: String?,
    abilities: List<AbilityInterface>,
    keyPrefix: String,
    abilityTextLineLimit: Int = 0,
) {
    // A null header adds no item, so the section starts with its first ability; an empty string
    // still adds an empty title row.
    if (header != null) {
        item(key = "${keyPrefix}_header") {
            Text(
                header,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
    // Keys come from the position: with keyPrefix "rules" they are "rules_header", "rules_0",
    // "rules_1". Two sections in one list therefore need different prefixes, because Compose
    // rejects duplicate keys.
    abilities.forEachIndexed { index, ability ->
        item(key = "${keyPrefix}_$index") {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    ability.name,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                SharedExpandableText(
                    WAOS4eAbilitiesSectionCaretKeywords(ability.value),
                    lineLimit = abilityTextLineLimit,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.tertiary,
                )
            }
        }
    }
}
