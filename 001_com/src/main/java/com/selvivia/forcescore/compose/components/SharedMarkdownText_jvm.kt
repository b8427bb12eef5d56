package com.selvivia.forcescore.compose.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import com.halilibo.richtext.markdown.Markdown
import com.halilibo.richtext.ui.BasicRichText
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.RichTextThemeProvider
import com.halilibo.richtext.ui.string.RichTextStringStyle
import com.selvivia.forcescore.compose.theme.forcesExtendedColors

@Composable
actual fun SharedMarkdownText(
    markdown: String,
    modifier: Modifier,
    color: Color,
    style: TextStyle,
) {
    val resolvedColor = if (color == Color.Unspecified) MaterialTheme.colorScheme.onBackground else color
    // A style is replaced only when it equals TextStyle.Default exactly. Any other style, even one
    // with unspecified fields, is used as given.
    val resolvedStyle = if (style == TextStyle.Default) MaterialTheme.typography.bodyMedium else style
    // Falls back to bodyMedium's size when the resolved style leaves the font size unspecified.
    val bodyFontSize = if (resolvedStyle.fontSize != TextUnit.Unspecified) {
        resolvedStyle.fontSize
    } else {
        MaterialTheme.typography.bodyMedium.fontSize
    }
    // Inline code ("code literal") — slightly smaller, semibold, no background pill.
    val codeSpanStyle = SpanStyle(
        fontSize = bodyFontSize * 0.85f,
        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        fontFamily = resolvedStyle.fontFamily,
        background = androidx.compose.ui.graphics.Color.Transparent,
    )
    // Markdown links: accent (link) color, slightly smaller, semibold.
    val linkSpanStyle = SpanStyle(
        color = MaterialTheme.forcesExtendedColors.link,
        fontSize = bodyFontSize * 0.85f,
        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        fontStyle = resolvedStyle.fontStyle,
    )
    // Code and link spans use 0.85 of bodyFontSize, so a 14.sp body gives 11.9.sp spans.
    val richTextStyle = RichTextStyle(
        stringStyle = RichTextStringStyle(
            codeStyle = codeSpanStyle,
            linkStyle = linkSpanStyle,
        ),
    )
    // State for the entity click alert. Set by the interceptor; cleared when the dialog closes.
    var entityAlert by remember { mutableStateOf<String?>(null) }

    // UriHandler that intercepts entity and keyword URIs before they reach the default handler.
    // Rebuilt whenever the default handler or one of the click handlers changes.
    val defaultUriHandler = LocalUriHandler.current
    val entityClickHandler = LocalForcesEntityClickHandler.current
    val keywordResolver = LocalForcesKeywordResolver.current
    val keywordClickHandler = LocalForcesKeywordClickHandler.current
    // Keys omit keywordResolver because the handler never reads it. The handler writes entityAlert
    // through the remembered state, so a reused instance still updates the dialog.
    val uriHandler = remember(defaultUriHandler, entityClickHandler, keywordClickHandler) {
        object : UriHandler {
            override fun openUri(uri: String) {
                val entity = parseForcesEntityUri(uri)
                if (entity != null) {
                    val handler = entityClickHandler
                    // Without an entity click handler, the entity ID opens the placeholder dialog
                    // instead. The return keeps entity URIs away from the default handler either
                    // way.
                    if (handler != null) handler(entity) else entityAlert = entity
                    return
                }
                // Entity parsing runs first, so a URI that both parsers accept is handled as an
                // entity.
                val keyword = parseForcesKeywordUri(uri)
                if (keyword != null) {
                    // With no keyword click handler, a keyword URI is swallowed and nothing opens.
                    keywordClickHandler?.invoke(keyword)
                    return
                }
                // Only URIs that are neither entity nor keyword URIs reach the platform handler.
                defaultUriHandler.openUri(uri)
            }
        }
    }
    // The dialog below sits outside this provider, so it uses the unwrapped handler.
    androidx.compose.runtime.CompositionLocalProvider(
        LocalUriHandler provides uriHandler,
    ) {
        // Override the body text style with our resolved values so a custom `style` and color
        // take effect on regular paragraph text, list items, etc.
        RichTextThemeProvider(
            textStyle = { resolvedStyle.copy(color = resolvedColor) },
        ) {
            BasicRichText(
                modifier = modifier,
                style = richTextStyle,
            ) {
                // Preprocess the markdown, telling it which terms the keyword resolver knows.
                val isKnownTerm: (String) -> Boolean = remember(keywordResolver) {
                    { term -> keywordResolver?.invoke(term) != null }
                }
                // With a null keywordResolver, isKnownTerm is false for every term.
                Markdown(preprocessForcesMarkdown(markdown, isKnownTerm))
            }
        }
    }

    // AlertDialog placeholder for entity clicks without a click handler.
    entityAlert?.let { entityId ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { entityAlert = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { entityAlert = null }) {
                    androidx.compose.material3.Text("Close")
                }
            },
            title = { androidx.compose.material3.Text("Markdown link") },
            text = { androidx.compose.material3.Text("Placeholder: $entityId") },
        )
    }
}
