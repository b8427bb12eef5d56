/*
 * Renders one validation issue as a horizontal row: a small severity icon, the message, and an
 * optional suggestion line underneath. Severity is read twice, once for the tint and once for the
 * icon, and that tint is shared by the icon and both texts. The row becomes interactive only when
 * a callback is supplied.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.validation.ValidationError
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_info_24
import forces.forcescore.generated.resources.symbol_warning_24
import org.jetbrains.compose.resources.painterResource

/**
 * Renders a single [ValidationError] as a compact icon + message + optional italic suggestion row.
 *
 * Color is derived from [ValidationError.severity]:
 * - ERROR   → [MaterialTheme.colorScheme.error] + warning icon
 * - WARNING → tertiary tint + warning icon
 * - INFO    → onSurfaceVariant + info icon
 */
@Composable
fun SharedValidationIssueRow(
    issue: ValidationError,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val color = when (issue.severity) {
        ValidationError.Severity.ERROR -> MaterialTheme.colorScheme.error
        ValidationError.Severity.WARNING -> MaterialTheme.colorScheme.tertiary
        ValidationError.Severity.INFO -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Only the tint tells ERROR and WARNING apart, because both use the same drawable.
    val iconRes = when (issue.severity) {
        ValidationError.Severity.ERROR, ValidationError.Severity.WARNING -> Res.drawable.symbol_warning_24
        ValidationError.Severity.INFO -> Res.drawable.symbol_info_24
    }
    // Clickable is added after the caller's modifier, so any padding the caller sets sits outside
    // the click area. A null callback leaves the row with no ripple or click semantics.
    val baseModifier = if (onClick != null) modifier.clickable { onClick() } else modifier
    // Top alignment keeps the icon level with the first line when the message wraps.
    Row(
        modifier = baseModifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With a null description, accessibility services skip the icon and rely on the message
        // text.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = color,
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = issue.message,
                style = MaterialTheme.typography.bodySmall,
                color = color,
                fontWeight = FontWeight.Medium,
            )
            // A null suggestion drops the second Text, so the 2dp gap never appears. The 0.85
            // alpha slightly dims the suggestion against the message.
            issue.suggestion?.let { suggestion ->
                Text(
                    text = "→ $suggestion",
                    style = MaterialTheme.typography.bodySmall,
                    color = color.copy(alpha = 0.85f),
                    fontStyle = FontStyle.Italic,
                )
            }
        }
    }
}
