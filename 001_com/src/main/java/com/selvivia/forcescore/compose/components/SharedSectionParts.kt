package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvivia.forcesmodels.AppCopy
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** The "Show more" / "Show less" toggle under a truncated text. */
@Composable
fun SharedShowMoreButton(
    isExpanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    expandButtonColor: Color = MaterialTheme.colorScheme.tertiary,
) {
    TextButton(onClick = onToggle, modifier = modifier) {
        Text(if (isExpanded) "Show less" else "Show more", color = expandButtonColor)
    }
}

/** A titled section start in a list of facts. */
@Composable
fun SharedSectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
    )
}

/** Same header as [SharedSectionHeader], under the name the unit detail views call. */
@Composable
fun SharedSectionHeaderView(text: String, modifier: Modifier = Modifier) = SharedSectionHeader(text, modifier)

/** A divider between rows of one section, inset at the start. */
@Composable
fun SharedInsetDivider(modifier: Modifier = Modifier) = SharedThemedDivider(start = 16.dp, modifier = modifier)

/** A full-width divider that closes a section. */
@Composable
fun SharedSectionDivider(modifier: Modifier = Modifier) =
    HorizontalDivider(modifier = modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)

@Composable
fun ForcesSectionDivider(modifier: Modifier = Modifier) = SharedSectionDivider(modifier)

@Composable
fun ForcesThinDivider(modifier: Modifier = Modifier) = SharedInsetDivider(modifier)

/** The empty state of a meta tab: its icon, a title and a short explanation. */
@Composable
fun SharedMetaEmptyState(icon: DrawableResource, state: AppCopy.EmptyState, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(state.title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(state.body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}
