/*
 * Draws an ability card with a coloured title bar, an optional bold name, up to two name and
 * markdown sections, an optional keywords strip, and an optional round number badge that overlaps
 * the top-right corner. Forces4eAbilityCard stacks the bordered card and the badge in one Box, so
 * the badge is drawn over the card. AoS4eAbilityNumberBadge draws the circle and builds its
 * accessibility text from the kind's label and the value. Each optional text part is skipped when
 * null or blank, but the badge is skipped only when its value is null.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eAbilityNumberKind

/**
 * The single color parameter drives the border, the title bar, the keywords divider and the
 * KEYWORDS tag. numberKind defaults to casting, and passing null leaves the badge's spoken text as
 * the bare number.
 */
@Composable
fun Forces4eAbilityCard(
    color: Color,
    title: String,
    name: String,
    titleColor: Color = Color.White,
    section1Name: String? = null,
    section1Content: String? = null,
    section2Name: String? = null,
    section2Content: String? = null,
    number: String? = null,
    numberKind: WAOS4eAbilityNumberKind? = WAOS4eAbilityNumberKind.casting,
    keywords: String? = null,
    modifier: Modifier = Modifier
) {
    // The badge is aligned inside this 8 dp padding and then shifted 10 dp right and 10 dp up, so
    // it reaches 2 dp past the Box's outer top and right edges.
    Box(modifier = modifier.padding(8.dp)) {
        // The border and surface background belong to this Column, so the badge declared later in
        // the Box sits outside and on top of the bordered area.
        Column(
            modifier = Modifier
                .border(2.dp, color)
                .background(MaterialTheme.colorScheme.surface)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color)
                    .padding(horizontal = 8.dp, vertical = 8.dp)
            ) {
                Text(
                    text = title,
                    color = titleColor,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // name is non-null, so only a blank check is needed. The Spacer keeps 8 dp between
                // the name and any section heading below it, and it is dropped along with the
                // name.
                if (name.isNotBlank()) {
                    Text(
                        text = name,
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // Each heading and its content are checked separately, so a section can show a
                // heading with no body, or a body with no heading.
                if (!section1Name.isNullOrBlank()) {
                    Text(
                        text = section1Name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                if (!section1Content.isNullOrBlank()) {
                    // Content goes through SharedMarkdownText rather than Text, so section bodies
                    // are passed as markdown while headings stay plain bold text.
                    SharedMarkdownText(
                        markdown = section1Content,
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }

                if (!section2Name.isNullOrBlank()) {
                    Text(
                        text = section2Name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                if (!section2Content.isNullOrBlank()) {
                    SharedMarkdownText(
                        markdown = section2Content,
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }

            // The keywords strip sits outside the 16 dp padded body Column. This lets the divider
            // and the coloured KEYWORDS tag run to the card's border.
            if (!keywords.isNullOrBlank()) {
                HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 2.dp, color = color)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                ) {
                    Box(
                        modifier = Modifier
                            .background(color)
                            .padding(8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "KEYWORDS",
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    Spacer(modifier = Modifier.size(8.dp))
                    Box(
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(8.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The keywords are passed as markdown in titleMedium style, matching the
                        // KEYWORDS tag beside them.
                        SharedMarkdownText(
                            markdown = keywords,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            }
        }

        // Only null hides the badge, so an empty string still draws an empty 50 dp circle.
        if (number != null) {
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .align(Alignment.TopEnd)
                    .offset(10.dp, (-10).dp),
                contentAlignment = Alignment.Center
            ) {
                AoS4eAbilityNumberBadge(
                    value = number,
                    kind = numberKind,
                    modifier = Modifier.size(50.dp)
                )
            }
        }
    }
}

/** Round badge with an ability's casting, chanting or command value. */
@Composable
private fun AoS4eAbilityNumberBadge(value: String, kind: WAOS4eAbilityNumberKind?, modifier: Modifier = Modifier) {
    // listOfNotNull drops a missing label. A kind labelled L with value "7" is announced as "L 7",
    // and a null kind gives just "7".
    Box(
        modifier = modifier
            .background(MaterialTheme.colorScheme.primary, CircleShape)
            .semantics { contentDescription = listOfNotNull(kind?.label, value).joinToString(" ") },
        contentAlignment = Alignment.Center
    ) {
        Text(value, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}
