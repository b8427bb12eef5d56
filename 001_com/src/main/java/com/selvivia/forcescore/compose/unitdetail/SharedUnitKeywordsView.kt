/*
 * Shows a unit's keywords as titled, shaded blocks, and turns each keyword into a tappable link
 * when LocalKeywordClickHandler supplies a handler. SharedUnitKeywordsView picks one of two paths.
 * A unit with attached leaders goes through MergedUnitKeywordsBlock and MergedKeywordGroups, which
 * draw the grouped lists built by MergedKeywords. Any other unit goes through
 * SharedUnitKeywordsBlock, which splits its keywords by the "Faction:" marker and hands each list
 * to KeywordText. Both paths tag every keyword span with a "keyword" string annotation holding the
 * raw keyword, and a tap looks that annotation up by character offset.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.theme.forcesExtendedFontInfo
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.warhammer40k.W40kUnit
import com.selvivia.forcesmodels.warhammer40k10e.MergedKeywords

/**
 * Handler invoked when a keyword is tapped; when null, keywords are shown as plain text.
 */
val LocalKeywordClickHandler = compositionLocalOf<((String) -> Unit)?> { null }

/**
 * Keyword block for a unit (faction, standard and grouped keywords). When the unit has attached
 * leaders, their keywords are merged with the unit's own.
 */
@Composable
fun SharedUnitKeywordsView(
    unit: GenericUnit,
    modifier: Modifier = Modifier,
    allCaps: Boolean = false,
) {
    // Leaders are only read from W40kUnit. Each one is cast to GenericUnit so it can share one
    // list with the unit, and any other unit type gets an empty list and so takes the plain path.
    val attached = (unit as? W40kUnit)?.attachedLeaders?.map { it as GenericUnit } ?: emptyList()
    if (attached.isNotEmpty()) {
        // The unit comes first in the sources list, ahead of its leaders, so MergedKeywords
        // receives the bearer before the attached units.
        val sources = listOf(unit) + attached
        MergedUnitKeywordsBlock(
            faction = MergedKeywords.groupedFactionKeywords(sources),
            standard = MergedKeywords.groupedKeywords(sources),
            modifier = modifier,
            allCaps = allCaps,
        )
    } else {
        // Without leaders the unit's own keywords and keywordGroups are used unchanged.
        SharedUnitKeywordsBlock(unit = unit, modifier = modifier, allCaps = allCaps)
    }
}

@Composable
private fun MergedUnitKeywordsBlock(
    faction: List<MergedKeywords.KeywordGroup>,
    standard: List<MergedKeywords.KeywordGroup>,
    modifier: Modifier = Modifier,
    allCaps: Boolean = false,
) {
    // The handler is read once here and passed down, so every group in this block agrees on
    // whether keywords are links.
    val onKeywordClicked = LocalKeywordClickHandler.current

    fun title(text: String): String = if (allCaps) text.uppercase() else text

    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // One shaded modifier is shared by both sections: surfaceVariant background and at least
        // 40dp tall.
        val rowModifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .defaultMinSize(minHeight = 40.dp)

        // A section and its heading are skipped entirely when its group list is empty, so a unit
        // and its leaders with no faction keywords show only the Keywords section.
        if (faction.isNotEmpty()) {
            Text(
                text = title("Faction Keywords"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.outline,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
            )
            MergedKeywordGroups(
                groups = faction,
                rowModifier = rowModifier,
                onKeywordClicked = onKeywordClicked,
                allCaps = allCaps,
            )
        }
        if (standard.isNotEmpty()) {
            Text(
                text = title("Keywords"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.outline,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
            )
            MergedKeywordGroups(
                groups = standard,
                rowModifier = rowModifier,
                onKeywordClicked = onKeywordClicked,
                allCaps = allCaps,
            )
        }
    }
}

@Composable
private fun MergedKeywordGroups(
    groups: List<MergedKeywords.KeywordGroup>,
    rowModifier: Modifier,
    onKeywordClicked: ((String) -> Unit)?,
    allCaps: Boolean = false,
) {
    val kwStyle = MaterialTheme.typography.titleSmall
    val kwColor = MaterialTheme.colorScheme.onSurfaceVariant
    val linkColor = MaterialTheme.forcesExtendedColors.link
    val linkFontFamily = MaterialTheme.forcesExtendedFontInfo.linkFontFamily
    // A null linkFontSize becomes TextUnit.Unspecified, which lets the span inherit the size from
    // kwStyle.
    val linkFontSizeSp = MaterialTheme.forcesExtendedFontInfo.linkFontSize?.sp ?: TextUnit.Unspecified
    val linkAllCaps = MaterialTheme.forcesExtendedFontInfo.linkAllCaps
    val groupLabelColor = MaterialTheme.colorScheme.outline

    // All groups sit in one shaded column built from rowModifier, not one shaded row per group.
    Column(
        modifier = rowModifier.padding(4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        for (group in groups) {
            val annotatedString = buildAnnotatedString {
                // A group with a title gets an outline-coloured "title: " prefix; the prefix is
                // not uppercased by allCaps and is not clickable.
                group.title?.let { title ->
                    withStyle(SpanStyle(color = groupLabelColor)) { append("$title: ") }
                }
                group.keywords.forEachIndexed { index, kw ->
                    if (onKeywordClicked != null) {
                        // The annotation carries the original keyword, not the uppercased display
                        // text, so the handler always receives the raw keyword.
                        pushStringAnnotation(tag = "keyword", annotation = kw)
                    }
                    // Without a handler the span uses kwColor and leaves size and family unset, so
                    // the keyword looks like the separators around it.
                    val linkStyle = SpanStyle(
                        color = if (onKeywordClicked != null) linkColor else kwColor,
                        fontSize = if (onKeywordClicked != null) linkFontSizeSp else TextUnit.Unspecified,
                        fontFamily = if (onKeywordClicked != null) linkFontFamily else null,
                    )
                    withStyle(linkStyle) {
                        // The theme's linkAllCaps only applies when keywords are links, while
                        // allCaps applies in both cases.
                        val shown = if (allCaps || (onKeywordClicked != null && linkAllCaps)) {
                            kw.uppercase()
                        } else {
                            kw
                        }
                        append(shown)
                    }
                    // This pop closes the annotation pushed above and is guarded by the same
                    // condition, so pushes and pops stay paired.
                    if (onKeywordClicked != null) pop()
                    // Separators go only between keywords and carry no annotation, so tapping a
                    // comma finds nothing. For ["Infantry", "Character"] the text is "Infantry,
                    // Character".
                    if (index < group.keywords.lastIndex) {
                        withStyle(SpanStyle(color = kwColor)) { append(", ") }
                    }
                }
            }
            if (onKeywordClicked != null) {
                // The click lambda is rebuilt only when the text or handler changes. In the
                // example, offset 3 falls in "Infantry" and calls the handler with it, while
                // offset 9 lands in ", " and does nothing.
                val onClick: (Int) -> Unit = remember(annotatedString, onKeywordClicked) {
                    { offset: Int ->
                        annotatedString
                            .getStringAnnotations(tag = "keyword", start = offset, end = offset)
                            .firstOrNull()
                            ?.item
                            ?.let { onKeywordClicked(it) }
                    }
                }
                ClickableText(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                        .pointerHoverIcon(PointerIcon.Hand),
                    text = annotatedString,
                    style = kwStyle,
                    onClick = onClick,
                )
            } else {
                // Without a handler the same styled string is shown as plain Text, without the
                // hand cursor.
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp),
                    text = annotatedString,
                    style = kwStyle,
                )
            }
        }
    }
}

@Composable
private fun SharedUnitKeywordsBlock(
    unit: GenericUnit,
    modifier: Modifier = Modifier,
    allCaps: Boolean = false,
) {
    // The faction split below depends on the raw unit.keywords and is recomputed on every
    // recomposition.
    val onKeywordClicked = LocalKeywordClickHandler.current

    fun title(text: String): String = if (allCaps) text.uppercase() else text

    val factionKeywords = ArrayList<String>()
    val nonFactionKeywords = ArrayList<String>()

    for (keyword in unit.keywords) {
        // The test is contains, not startsWith, so a "Faction:" marker anywhere in the string puts
        // the keyword in the faction list.
        if (keyword.contains("Faction:")) {
            factionKeywords.add(keyword)
        } else {
            nonFactionKeywords.add(keyword)
        }
    }

    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val rowModifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .defaultMinSize(minHeight = 40.dp)

        // The whole main section, headings included, is skipped when the unit has no keywords;
        // keyword groups are still drawn below.
        if (unit.keywords.isNotEmpty()) {
            // The "Keywords" heading is drawn only inside this branch. A unit without faction
            // keywords therefore shows its other keywords with no heading above them.
            if (factionKeywords.isNotEmpty()) {
                Text(title("Faction Keywords"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.outline,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Every occurrence of "Faction:" is removed before trimming, so "Faction: Orks"
                // becomes "Orks". The cleaned text is what gets shown and passed to the click
                // handler.
                Row(
                    modifier = rowModifier,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Strip the "Faction:" prefix and surrounding whitespace
                    val cleaned = factionKeywords.map { keyword ->
                        keyword.replace("Faction:", "").trim()
                    }
                    KeywordText(
                        keywords = cleaned,
                        style = MaterialTheme.typography.titleSmall,
                        defaultColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        linkColor = MaterialTheme.forcesExtendedColors.link,
                        onKeywordClicked = onKeywordClicked,
                        modifier = Modifier.padding(4.dp),
                        allCaps = allCaps,
                    )
                }
                Text(title("Keywords"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.outline,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // This row is drawn whenever the unit has any keywords, even when every keyword was a
            // faction one.
            Row(
                modifier = rowModifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                KeywordText(
                    keywords = nonFactionKeywords,
                    style = MaterialTheme.typography.titleSmall,
                    defaultColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    linkColor = MaterialTheme.forcesExtendedColors.link,
                    onKeywordClicked = onKeywordClicked,
                    modifier = Modifier.padding(4.dp),
                    allCaps = allCaps,
                )
            }
        }

        // Additional keyword groups, without faction keywords
        for ((groupName, groupKeywords) in unit.keywordGroups) {
            // The same contains test removes faction keywords from the extra groups.
            val filtered = groupKeywords.filter { !it.contains("Faction:") }
            // A group that had only faction keywords is skipped along with its heading.
            if (filtered.isEmpty()) continue

            // Group headings take the default text style rather than titleSmall.
            Text(title(groupName),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.outline,
                textAlign = TextAlign.Center,
            )
            Row(
                modifier = rowModifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Group keywords use the secondary colour for separators and fallback text, and
                // only vertical padding.
                KeywordText(
                    keywords = filtered,
                    style = MaterialTheme.typography.titleSmall,
                    defaultColor = MaterialTheme.colorScheme.secondary,
                    linkColor = MaterialTheme.forcesExtendedColors.link,
                    onKeywordClicked = onKeywordClicked,
                    modifier = Modifier.padding(vertical = 4.dp),
                    allCaps = allCaps,
                )
            }
        }
    }
}

@Composable
private fun KeywordText(
    keywords: List<String>,
    style: TextStyle,
    defaultColor: Color,
    linkColor: Color,
    onKeywordClicked: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
    allCaps: Boolean = false,
) {
    // These theme values are read before the branch, so they are read even when the plain-text
    // path ignores them.
    val kwFamily = MaterialTheme.forcesExtendedFontInfo.linkFontFamily
    val kwFontSizeSp = MaterialTheme.forcesExtendedFontInfo.linkFontSize?.sp ?: TextUnit.Unspecified
    // The theme's linkAllCaps takes effect only in the link branch; the plain branch below checks
    // allCaps alone.
    val kwAllCaps = allCaps || MaterialTheme.forcesExtendedFontInfo.linkAllCaps

    if (onKeywordClicked != null) {
        val annotatedString = buildAnnotatedString {
            keywords.forEachIndexed { index, keyword ->
                pushStringAnnotation(tag = "keyword", annotation = keyword)
                withStyle(
                    SpanStyle(
                        color = linkColor,
                        fontSize = kwFontSizeSp,
                        fontFamily = kwFamily,
                    )
                ) {
                    append(if (kwAllCaps) keyword.uppercase() else keyword)
                }
                pop()
                if (index < keywords.lastIndex) {
                    withStyle(SpanStyle(color = defaultColor)) { append(", ") }
                }
            }
        }

        // The hand cursor is added to the caller's modifier, so it applies to the whole text area,
        // separators included.
        val linkModifier = modifier.pointerHoverIcon(PointerIcon.Hand)

        // A tap resolves the offset to the enclosing "keyword" annotation and forwards its raw
        // value; offsets outside any keyword are ignored.
        val onClick: (Int) -> Unit = remember(annotatedString, onKeywordClicked) {
            { offset: Int ->
                annotatedString
                    .getStringAnnotations(tag = "keyword", start = offset, end = offset)
                    .firstOrNull()
                    ?.item
                    ?.let { keyword -> onKeywordClicked(keyword) }
            }
        }

        ClickableText(
            modifier = linkModifier,
            text = annotatedString,
            style = style,
            onClick = onClick,
        )
    } else {
        // Without a handler the list is joined with ", ". An empty list produces an empty Text
        // that still keeps its padding and its row.
        val fallbackText = keywords.joinToString(", ")
        Text(
            modifier = modifier,
            text = if (allCaps) fallbackText.uppercase() else fallbackText,
            color = defaultColor,
            style = style,
        )
    }
}
