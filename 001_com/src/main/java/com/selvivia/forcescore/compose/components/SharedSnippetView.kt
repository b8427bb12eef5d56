/*
 * Renders a KeywordDetectedSnippet as a fixed-height rounded card with the keyword as a centered
 * title, the body text, and a "Read More" button that passes the snippet's link to the caller's
 * onLinkClick. All colors come from the snippet's hex strings through parseColor, which returns
 * gray for null or unparsable values, so a bad color still renders.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.models.KeywordDetectedSnippet

/**
 * Holds no state of its own; the caller decides what a link click does, and the default lambda
 * ignores it.
 */
@Composable
fun SharedSnippetView(
    snippet: KeywordDetectedSnippet,
    onLinkClick: (String) -> Unit = {}
) {
    // Fixes the card at 225dp tall, so a long body is bounded by this height rather than growing
    // the card.
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(225.dp)
        .padding(8.dp)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Snippet content
            Box(modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(parseColor(snippet.backgroundColor))
                .fillMaxWidth()
                .fillMaxHeight(),
                contentAlignment = Alignment.TopCenter)
            {
                // This padding insets the title, body and button from the edges of the colored
                // rounded background.
                Column(modifier = Modifier.padding(8.dp)) {
                    // Keyword header
                    Text(
                        text = snippet.keyword,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(0.dp, 2.dp, 0.dp, 8.dp),
                        color = parseColor(snippet.foregroundColor),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleSmall
                    )

                    // Snippet body
                    Text(
                        text = snippet.body,
                        color = parseColor(snippet.foregroundColor),
                        style = MaterialTheme.typography.bodySmall
                    )

                    // Link button; clicks do nothing when the snippet has no link
                    ElevatedButton(
                        onClick = { snippet.link?.let { onLinkClick(it) } },
                        modifier = Modifier.padding(top = 4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = parseColor(snippet.backgroundColor)
                        )
                    ) {
                        // The label uses the foreground color because the button's container
                        // reuses the card's background color.
                        Text(
                            text = "Read More",
                            style = MaterialTheme.typography.labelSmall,
                            color = parseColor(snippet.foregroundColor)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Turns a hex string into an ARGB Compose Color, with or without a leading "#".
 */
private fun parseColor(hexColor: String?): Color {
    return try {
        if (hexColor == null) return Color.Gray
        val cleanHex = hexColor.removePrefix("#")
        // Parsing as a Long and then truncating keeps eight-digit values above Int.MAX_VALUE, such
        // as "FF336699", as their ARGB bit pattern.
        val colorInt = cleanHex.toLong(16).toInt()
        // Six-digit colors get full opacity; eight-digit ones carry their own alpha
        val colorWithAlpha = if (cleanHex.length == 6) colorInt or 0xFF000000.toInt() else colorInt
        Color(colorWithAlpha)
    } catch (e: Exception) {
        // Any parse failure, such as a non-hex character, gives the same gray as a null input.
        Color.Gray // Fallback color
    }
}
