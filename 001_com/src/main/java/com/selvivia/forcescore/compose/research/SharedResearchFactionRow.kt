/*
 * Renders one selectable row for a research catalogue option: an army icon, the option's display
 * name, then either a unit-count line or a compact count pill, and finally a selection mark. The
 * single dense flag switches sizes, padding, typography, corner radius and which count form
 * appears. Selection changes the container and text colours and is handed to the private
 * SelectionMark, which also receives the chosen name colour. The row keeps no state of its own;
 * clicks go straight to the caller's onClick.
 */
package com.selvivia.forcescore.compose.research

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.SharedArmyIconSurface
import com.selvivia.forcescore.compose.SnippetTheme
import com.selvivia.forcescore.compose.forcelist.SharedSecondaryCostPill
import com.selvivia.forcescore.helpers.CatalogueNameHelper
import com.selvivia.forcescore.research.ResearchCatalogueOption
import com.selvivia.forcesmodels.AppCopy
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_check_24
import org.jetbrains.compose.resources.painterResource

@Composable
fun SharedResearchFactionRow(
    option: ResearchCatalogueOption,
    selected: Boolean,
    snippetTheme: SnippetTheme?,
    shape: Shape,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    dense: Boolean = false
) {
    val iconContainerSizeDp = if (dense) 28.dp else 44.dp
    val iconSizeDp = if (dense) 24.dp else 40.dp
    // Dense rows get square corners so they sit flush against neighbouring rows; other rows get
    // 16dp corners, used by both the clip and the background below.
    val rowShape = RoundedCornerShape(if (dense) 0.dp else 16.dp)
    val containerColor =
        if (selected) {
            MaterialTheme.colorScheme.secondaryContainer
        } else {
            Color.Transparent
        }

    // Opacity is derived from option.name, while the text shown is option.displayName, and it is
    // applied only to the name text, not to the supporting count line.
    val textOpacity = CatalogueNameHelper.getTextOpacity(option.name)
    val nameColor =
        if (selected) {
            MaterialTheme.colorScheme.onSecondaryContainer
        } else {
            MaterialTheme.colorScheme.onSurface
        }
    val supportingColor =
        if (selected) {
            MaterialTheme.colorScheme.onSecondaryContainer
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    // heightIn sets only a minimum, so taller content can still grow the row; with zero vertical
    // padding in dense mode, this 44dp minimum is what gives a dense row its height.
    val minHeightDp = if (dense) 44.dp else 60.dp
    val verticalPaddingDp = if (dense) 0.dp else 8.dp

    // clip comes before background and clickable so the fill and the click ripple both follow
    // rowShape; padding comes after clickable, so the padded edges still respond to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(containerColor, rowShape)
            .clickable(onClick = onClick)
            .heightIn(min = minHeightDp)
            .padding(horizontal = 16.dp, vertical = verticalPaddingDp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The shape parameter only sets the icon's shape; the row itself is clipped to
        // rowShape.
        SharedArmyIconSurface(
            catalogueName = option.displayName,
            snippetTheme = snippetTheme,
            size = iconContainerSizeDp,
            imageSize = iconSizeDp,
            showBorder = !dense,
            shape = shape,
        )

        Spacer(modifier = Modifier.width(if (dense) 12.dp else 16.dp))

        // weight(1f) gives the text column whatever width the icon, spacers, pill and mark leave,
        // so a long name is cut with an ellipsis on its single line instead of pushing the
        // trailing items out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = option.displayName,
                style = if (dense) {
                    MaterialTheme.typography.bodyMedium
                } else {
                    MaterialTheme.typography.bodyLarge
                },
                color = nameColor.copy(alpha = textOpacity),
                fontWeight = if (dense) FontWeight.Normal else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            
            // Only non-dense rows show the count as a formatted line from AppCopy; dense rows show
            // it as a bare number in the pill below.
            if (!dense) {
                Text(
                    text = AppCopy.researchFactionUnitCount(option.unitCount),
                    style = MaterialTheme.typography.bodyMedium,
                    color = supportingColor
                )
            }
        }

        if (dense) {
            Spacer(modifier = Modifier.width(16.dp))
            // The 44dp minimum width gives short counts such as 7 the same pill width as longer
            // ones, so pills line up across dense rows.
            SharedSecondaryCostPill(
                cost = option.unitCount.toString(),
                modifier = Modifier.widthIn(min = 44.dp)
            )
        }

        Spacer(modifier = Modifier.width(if (dense) 12.dp else 16.dp))

        // nameColor is passed without the opacity applied, so the dense check mark is tinted like
        // the name but at full alpha.
        SelectionMark(selected = selected, dense = dense, onBackground = nameColor)
    }
}

// Check mark when selected; otherwise an empty outlined circle, or blank space in dense mode.
@Composable
private fun SelectionMark(selected: Boolean, dense: Boolean, onBackground: Color) {
    val size = if (dense) 18.dp else 24.dp
    // Non-dense selected: a 24dp primary-coloured circle holding a 16dp check in onPrimary; dense
    // selected: an 18dp check with no circle.
    if (selected) {
        Box(
            modifier = Modifier
                .size(size)
                .then(
                    if (dense) {
                        Modifier
                    } else {
                        Modifier.background(MaterialTheme.colorScheme.primary, CircleShape)
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(Res.drawable.symbol_check_24),
                contentDescription = null,
                modifier = Modifier.size(if (dense) 18.dp else 16.dp),
                tint = if (dense) {
                    onBackground
                } else {
                    MaterialTheme.colorScheme.onPrimary
                }
            )
        }
    } else {
        // Both unselected branches fill the same size as the selected mark, so toggling selection
        // never changes the text column's width or shifts the name.
        if (dense) {
            Spacer(modifier = Modifier.size(size))
        } else {
            Box(
                modifier = Modifier
                    .size(size)
                    .border(
                        width = 2.dp,
                        color = MaterialTheme.colorScheme.outline,
                        shape = CircleShape
                    )
            )
        }
    }
}
