/*
 * Renders a centered block of trivia text from UselessKnowledgeHelper, with an icon row above it
 * and an optional "Did you know?" label. The theme's 11e footer flag controls the whole layout: it
 * swaps the icon, hides the label, changes the text's top padding and passes a forced type to the
 * helper.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.theme.forcesExtendedFontInfo
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcescore.helpers.UselessKnowledgeType
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.icons8_skull
import forces.forcescore.generated.resources.symbol_book_24
import org.jetbrains.compose.resources.painterResource

@Composable
fun SharedUselessKnowledgeView(helper: UselessKnowledgeHelper, isProSubscribed: Boolean, modifier: Modifier = Modifier) {
	// The theme's 11e footer flag forces 11e-specific knowledge and styling
	val isW40k11eForced = MaterialTheme.forcesExtendedFontInfo.showW40k11eFooter
	val forcedType = if (isW40k11eForced) {
		UselessKnowledgeType.w40k11e
	}
	else {
		null
	}

	// remember is keyed only on forcedType, so hitMe runs again only when that type changes; a new
	// helper or isProSubscribed value on its own reuses the remembered text.
	val derivedKnowledge = remember(forcedType) { helper.hitMe(isProSubscribed, forcedType) }

	Row(modifier = modifier
			.fillMaxWidth()
			.padding(top = 8.dp), horizontalArrangement = Arrangement.Center) {
		// A null contentDescription marks the icon as decorative for accessibility services.
		Icon(painter = painterResource(
				if (isW40k11eForced) {
					Res.drawable.icons8_skull
				}
				else {
					Res.drawable.symbol_book_24
				}),
				contentDescription = null,
				tint = MaterialTheme.colorScheme.outline)
	}

	if (!isW40k11eForced) {
		Text(
				text = "Did you know?",
				modifier = Modifier
						.padding(8.dp)
						.fillMaxWidth(),
				color = MaterialTheme.colorScheme.outline,
				style = MaterialTheme.typography.labelSmall,
				textAlign = TextAlign.Center)
	}

	// The top padding is 12 dp in 11e mode, where the label above is absent, and 8 dp otherwise.
	val topPadding = if (isW40k11eForced) {
		12.dp
	}
	else {
		8.dp
	}

	// Every "**" marker is removed, so "a **b** c" becomes "a b c", while a lone "*" stays.
	val cleanText = derivedKnowledge.replace("**", "")

	Text(
			text = cleanText,
			modifier = Modifier
					.padding(start = 8.dp, top = topPadding, end = 8.dp, bottom = 8.dp)
					.fillMaxWidth(),
			color = MaterialTheme.colorScheme.outline,
			style = MaterialTheme.typography.labelSmall,
			textAlign = TextAlign.Center)
}
