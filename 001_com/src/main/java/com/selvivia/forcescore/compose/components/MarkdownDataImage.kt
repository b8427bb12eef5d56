package com.selvivia.forcescore.compose.components

import androidx.compose.ui.graphics.ImageBitmap
import com.selvivia.forcescore.compose.thumbnails.toImageBitmap
import kotlin.io.encoding.Base64

/** Recognises markdown images embedded as `data:image/<fmt>;base64,...` URIs. */
object MarkdownDataImage {
	// Accepts markdown of the form ![alt](data:image/<fmt>;base64,<payload>) with nothing else
	// around it once trimmed. Anything messier is treated as ordinary markdown.
	private val regex = Regex("""^!\[[^\]]*]\(data:image/[\w.+-]+;base64,([A-Za-z0-9+/=\s]+)\)$""")

	/** Returns true when [value] looks like a standalone embedded picture block. */
	fun isDataImage(value: String): Boolean = regex.matches(value.trim())

	// Matches embedded images anywhere within a text, e.g. `NAME ![portrait](data:image/png;base64,...)`.
	// The alt text ends at the first `]`.
	private val embeddedRegex = Regex("""!\[([^\]]*)]\(data:image/[\w.+-]+;base64,[A-Za-z0-9+/=\s]+\)""")

	/**
	 * Replaces every embedded data-URI image inside [text] with a short, wrappable `[image: <alt>]`
	 * marker (or `[image]` without alt text) so base64 payloads never reach the screen as raw characters.
	 */
	fun stripDataImages(text: String): String =
		embeddedRegex.replace(text) { m ->
			val alt = m.groupValues[1].trim()
			if (alt.isEmpty()) "[image]" else "[image: $alt]"
		}

	/**
	 * Decodes [value] if it is a data-URI image block, otherwise returns null. A payload that
	 * is not valid base64 also yields null.
	 */
	fun decode(value: String): ImageBitmap? {
		// The pattern is anchored with ^ and $, so find only succeeds when the whole trimmed value
		// is the image.
		val match = regex.find(value.trim()) ?: return null
		val bytes = try {
			// The pattern allows whitespace in the payload, such as line-wrapped base64, so it is
			// removed before decoding.
			Base64.decode(match.groupValues[1].replace("\\s".toRegex(), ""))
		} catch (e: Throwable) {
			// Bad padding or any other decode failure yields null instead of propagating.
			return null
		}
		return bytes.toImageBitmap()
	}
}
