package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.mikepenz.markdown.annotator.annotatorSettings
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.annotator.buildMarkdownAnnotatedString
import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.theme.forcesExtendedFontInfo

import org.intellij.markdown.ast.getTextInNode

private data class ForcesOpenLink(val title: String, val body: String)

/**
 * Raw node text carries no link annotations, so taps here open nothing.
 */
private val forcesTextComponent: @Composable ((MarkdownComponentModel) -> Unit) = {
    val text = AnnotatedString(it.node.getTextInNode(it.content).toString())
    ForcesClickableMarkdownText(text, it.typography.text)
}

private val forcesParagraphComponent: @Composable ((MarkdownComponentModel) -> Unit) = {
    val text = it.content.buildMarkdownAnnotatedString(it.node, it.typography.paragraph, annotatorSettings())
    ForcesClickableMarkdownText(text, it.typography.paragraph)
}

@Composable
internal fun ForcesClickableMarkdownText(text: AnnotatedString, style: TextStyle) {
    // Inside SharedMarkdownText this is forcesUriHandler, so taps go through the forces routing.
    val uriHandler = LocalUriHandler.current
    
    // Keyed on text and handler so a tap never uses a stale annotation list or handler.
    val onClick = remember(text, uriHandler) {
        { offset: Int ->
            text.getLinkAnnotations(start = offset, end = offset)
                .firstOrNull()
                ?.item
                ?.let { it as? LinkAnnotation.Url }
                ?.let { urlAnnotation ->
                    uriHandler.openUri(urlAnnotation.url)
                }
            Unit
        }
    }

    ClickableText(
        text = text,
        style = style,
        onClick = onClick,
    )
}

/**
 * Parses a `forces://open/...` URI back into its title and body, so
 * [SharedMarkdownText] can show it in a dialog. Returns `null` for any
 * other or malformed URI, letting the caller fall through to [LocalUriHandler].
 */
private fun parseForcesOpenUri(uri: String): ForcesOpenLink? {
    val prefix = "forces://open/"
    if (!uri.startsWith(prefix)) return null
    // Without a '?' the query is empty, no pair parses, and the lookup below returns null.
    val query = uri.substringAfter('?', "")
    val params = query.split('&').mapNotNull { part ->
        val eq = part.indexOf('=')
        // Splits at the first '=' only, so a value may itself contain '='; a part with no '=' is
        // dropped.
        if (eq < 0) null else part.substring(0, eq) to part.substring(eq + 1)
    }.toMap()
    // Both title and body are required; a missing one yields null.
    val title = params["title"]?.let { runCatching { percentDecode(it) }.getOrNull() } ?: return null
    val body = params["body"]?.let { runCatching { percentDecode(it) }.getOrNull() } ?: return null
    return ForcesOpenLink(title, body)
}

/**
 * Returns the decoded keyword of a `forces://roster/info/` or
 * `forces://roster/keyword/` URI, or `null` for any other or undecodable URI.
 */
private fun parseForcesRosterInfoOrKeywordUri(uri: String): String? {
    for (prefix in listOf("forces://roster/info/", "forces://roster/keyword/")) {
        if (uri.startsWith(prefix)) {
            // Everything after the prefix is decoded as the keyword, including any query text.
            return runCatching { percentDecode(uri.removePrefix(prefix)) }.getOrNull()
        }
    }
    return null
}

/**
 * Percent-decodes a URI component by collecting bytes first and decoding
 * them as UTF-8 afterwards, so a multi-byte sequence such as `%E5%BF%8D`
 * comes out as a single character. Escapes that aren't valid hex are kept
 * as literal text.
 */
private fun percentDecode(raw: String): String {
    val bytes = mutableListOf<Byte>()
    var i = 0
    while (i < raw.length) {
        val c = raw[i]
        // The bound check needs two characters after '%', so a trailing "%" or "%4" is kept as
        // literal text.
        if (c == '%' && i + 2 < raw.length) {
            // The two characters are read as hex and kept as one byte; "%E5" gives 229, stored as
            // the signed byte -27 with the same bits.
            val b = raw.substring(i + 1, i + 3).toIntOrNull(16)?.toByte()
            if (b != null) {
                bytes += b
                i += 3
                continue
            }
        }
        // A plain character is re-encoded as UTF-8 so its bytes sit in order with the decoded
        // escapes before the single decode.
        bytes += c.toString().encodeToByteArray().toList()
        i += 1
    }
    // Bytes that aren't valid UTF-8 become U+FFFD rather than throwing.
    return bytes.toByteArray().decodeToString()
}

@Composable
fun SharedMarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = TextStyle.Default,
    interactive: Boolean = true
) {
    val resolvedColor = if (color == Color.Unspecified) MaterialTheme.colorScheme.onBackground else color
    val resolvedStyle = if (style == TextStyle.Default) MaterialTheme.typography.bodyMedium else style
    // Example: a 16sp body gives link and code tokens of 13.6sp.
    val bodyFontSize = resolvedStyle.fontSize.takeIf { it != TextUnit.Unspecified }
        ?: MaterialTheme.typography.bodyMedium.fontSize
    val fontInfo = MaterialTheme.forcesExtendedFontInfo
    // Link tokens use the theme's link font size when one is configured,
    // else 0.85 × the body size.
    val tokenSize = fontInfo.linkFontSize
        ?.let { it.sp }
        ?: (bodyFontSize * 0.85f)
    val linkStyle = SpanStyle(
        color = MaterialTheme.forcesExtendedColors.link,
        fontSize = tokenSize,
        fontWeight = FontWeight.SemiBold,
        fontStyle = resolvedStyle.fontStyle,
        fontFamily = fontInfo.linkFontFamily,
    )
    // Falls back to the body font family when the theme sets no link family.
    val linkFontFamily = fontInfo.linkFontFamily
        ?: resolvedStyle.fontFamily
    // Inline code (used for keyword markers): semi-bold, token-sized, in the text colour
    val codeStyle = resolvedStyle.copy(
        color = resolvedColor,
        fontSize = tokenSize,
        fontWeight = FontWeight.SemiBold,
        fontFamily = linkFontFamily,
    )

    var entityAlert by remember { mutableStateOf<String?>(null) }
    // Dialog for a link opened via `forces://open/...`.
    var openLinkAlert by remember { mutableStateOf<ForcesOpenLink?>(null) }
    val defaultUriHandler = LocalUriHandler.current
    val entityClickHandler = LocalForcesEntityClickHandler.current
    val keywordResolver = LocalForcesKeywordResolver.current
    val keywordClickHandler = LocalForcesKeywordClickHandler.current
    // The first parser that matches wins; unmatched URIs go to the platform handler.
    val forcesUriHandler = remember(defaultUriHandler, entityClickHandler, keywordClickHandler, keywordResolver) {
        object : UriHandler {
            override fun openUri(uri: String) {
                val entityId = parseForcesEntityUri(uri)
                if (entityId != null) {
                    // Without an entity handler, the id is shown in a dialog instead.
                    if (entityClickHandler != null) entityClickHandler(entityId)
                    else entityAlert = entityId
                    return
                }
                // Bracket keyword tokens go to the keyword click handler.
                val rawKeyword = parseForcesKeywordUri(uri)
                if (rawKeyword != null) {
                    keywordClickHandler?.invoke(rawKeyword)
                    return
                }
                // Bare all-caps keyword links (`forces://roster/info/<name>` or
                // `forces://roster/keyword/<name>`) go to the same handler;
                // nothing happens when no keywordClickHandler is provided.
                val allCapsKeyword = parseForcesRosterInfoOrKeywordUri(uri)
                if (allCapsKeyword != null) {
                    keywordClickHandler?.invoke(allCapsKeyword)
                    return
                }
                val openLink = parseForcesOpenUri(uri)
                // Shows the decoded title and body in a dialog instead of leaving the app.
                if (openLink != null) {
                    openLinkAlert = openLink
                    return
                }
                defaultUriHandler.openUri(uri)
            }
        }
    }

    // Turn keyword markers into tappable links; a part counts as a keyword
    // when the resolver knows it.
    val linkAllCaps = fontInfo.linkAllCaps
    // Re-run only when the text, resolver or all-caps flag changes; with no resolver no part
    // counts as a keyword.
    val processed = remember(markdown, keywordResolver, linkAllCaps) {
        val afterKeywords = preprocessForcesMarkdown(markdown) { part -> keywordResolver?.invoke(part) != null }
        // Upper-case link labels and inline code when the theme asks for all-caps links.
        if (linkAllCaps) uppercaseMarkdownTokens(afterKeywords) else afterKeywords
    }

    // Providing the handler here routes both library link taps and ForcesClickableMarkdownText
    // through it.
    CompositionLocalProvider(LocalUriHandler provides forcesUriHandler) {
        Markdown(
            content = processed,
            colors = markdownColor(
                text = resolvedColor,
                // Code blocks get a transparent background so they don't paint
                // an opaque band; inline code keeps the default.
                codeBackground = Color.Transparent,
            ),
            typography = markdownTypography(
                text = resolvedStyle.copy(color = resolvedColor),
                inlineCode = codeStyle,
                paragraph = resolvedStyle.copy(color = resolvedColor),
                textLink = TextLinkStyles(linkStyle),
            ),
            modifier = modifier,
            components = if (interactive) {
                markdownComponents(
                    text = forcesTextComponent,
                    paragraph = forcesParagraphComponent,
                )
            } else {
                // Non-interactive text keeps the library's default text and paragraph components.
                markdownComponents()
            },
        )
    }

    // Each dialog shows only while its state is non-null; dismissing clears it.
    entityAlert?.let { entityId ->
        AlertDialog(
            onDismissRequest = { entityAlert = null },
            confirmButton = {
                TextButton(onClick = { entityAlert = null }) {
                    Text("Got it")
                }
            },
            title = { Text("Entity Reference") },
            text = { Text("Placeholder: $entityId") }
        )
    }

    openLinkAlert?.let { link ->
        AlertDialog(
            onDismissRequest = { openLinkAlert = null },
            confirmButton = {
                TextButton(onClick = { openLinkAlert = null }) {
                    Text("Done")
                }
            },
            title = { Text(link.title) },
            text = { Text(link.body) },
        )
    }
}

/** Markdown link label `[label](` — the label group excludes `]` and newlines. */
private val markdownLinkLabel = Regex("""\[([^\]\n]+)\]\(""")

/** Single-backtick inline code span. */
private val markdownInlineCode = Regex("""`([^`\n]+)`""")

/**
 * Upper-cases markdown link label text and single-backtick inline code spans.
 * Other markup (bold, italics) is left untouched.
 */
fun uppercaseMarkdownTokens(markdown: String): String {
    // Labels are rewritten before code spans; only the label group is upper-cased, so "[roll
    // dice](x)" becomes "[ROLL DICE](x)" and the URL is unchanged.
    val afterLinks = markdownLinkLabel.replace(markdown) { match ->
        "[${match.groupValues[1].uppercase()}]("
    }
    return markdownInlineCode.replace(afterLinks) { match ->
        "`${match.groupValues[1].uppercase()}`"
    }
}
