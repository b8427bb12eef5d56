/*
 * Renders an integer stepper: a minus button, an editable number field, an optional "/max" label
 * and a plus button in one bordered row. The caller owns the value; buttons and committed edits
 * only report a new number through onValueChange. Typing is held in local text state and committed
 * on focus loss, the Enter key or IME Done, each with the same parse-and-range check. Going past
 * warningMax only recolors text, border and fill and never blocks the value.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_add_24
import forces.forcescore.generated.resources.symbol_remove_24
import org.jetbrains.compose.resources.painterResource

@Composable
fun PlatformStepper(
	value: Int,
	onValueChange: (Int) -> Unit,
	modifier: Modifier = Modifier,
	range: IntRange = 0 .. Int.MAX_VALUE,
	step: Int = 1,
	enabled: Boolean = true,
	showWarning: Boolean = false,
	warningMax: Int? = null,
	background: Color = MaterialTheme.colorScheme.background
) {
	// False when warningMax is null; with warningMax 10 and value 11 it is true.
	val isOverLimit = warningMax?.let { value > it } ?: false
	// A disabled stepper shows dimmed text even when over the limit, because that case is checked
	// first.
	val textColor = when {
		!enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
		isOverLimit -> Color(0xFFFFA500)
		else -> MaterialTheme.colorScheme.onSurface
	}
	// Unlike the text color, the warning border takes priority over the disabled state.
	val borderColor = when {
		isOverLimit -> Color(0xFFFFA500).copy(alpha = 0.5f)
		enabled -> MaterialTheme.colorScheme.outline
		else -> MaterialTheme.colorScheme.outline.copy(alpha = 0.38f)
	}
	val contentColor = if (isOverLimit) Color(0xFFFFA500).copy(alpha = 0.1f) else MaterialTheme.colorScheme.surface

	Row(
		modifier = modifier
			.height(36.dp)
			.clip(RoundedCornerShape(8.dp))
			.border(
				width = 1.dp,
				color = borderColor,
				shape = RoundedCornerShape(8.dp)
			)
			.background(contentColor),
		verticalAlignment = Alignment.CenterVertically
	) {
		// Decrement button
		IconButton(
			onClick = {
				val newVal = (value - step).coerceIn(range)
				if (newVal != value) {
					// The call happens only if coercion changed the value. For example, with range
					// 0..10, value 2 and step 5, the result -3 is coerced to 0 and 0 is reported.
					onValueChange(newVal)
				}
			},
			enabled = enabled && value > range.first,
			modifier = Modifier.size(36.dp)
		) {
			Icon(
				painter = painterResource(Res.drawable.symbol_remove_24),
				contentDescription = "Decrease",
				tint = if (enabled && value > range.first) MaterialTheme.colorScheme.primary
				else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
				modifier = Modifier.size(18.dp)
			)
		}

		// Value display
		var editText by remember(value) { mutableStateOf(value.toString()) }
		// The editText above is rebuilt from value whenever the caller passes a new value, so any
		// uncommitted typing is discarded.
		val textStyle = MaterialTheme.typography.bodySmall.copy(
			fontSize = 12.sp,
			fontWeight = FontWeight.Medium,
			textAlign = TextAlign.Center,
			color = textColor
		)
		Row(
			modifier = Modifier.padding(horizontal = 8.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			// The transparent Text sets the box width from the current digits, at least 24dp, and
			// the field fills that box through matchParentSize, so the width grows as digits are
			// added.
			Box(
				contentAlignment = Alignment.Center,
				modifier = Modifier.widthIn(min = 24.dp)
			) {
				// Invisible text to size the box
				Text(
					text = editText.ifBlank { "0" },
					style = textStyle.copy(color = Color.Transparent),
					maxLines = 1,
					modifier = Modifier.padding(horizontal = 6.dp)
				)
				// Only digits are kept, so a minus sign cannot be typed and pasted "1 2" becomes
				// "12".
				BasicTextField(
					value = editText,
					onValueChange = { new ->
						editText = new.filter { it.isDigit() }
					},
					modifier = Modifier
						.matchParentSize()
						.onFocusChanged { state ->
							if (!state.isFocused) {
								// Blank text, or digits too large for Int such as "99999999999",
								// parse to null and restore the last value.
								val parsed = editText.toIntOrNull()
								if (parsed != null && range.contains(parsed)) {
									if (parsed != value) onValueChange(parsed)
									// Rewriting the text normalizes it, so "007" is committed as 7
									// and shown as "7".
									editText = parsed.toString()
								} else {
									editText = value.toString()
								}
							}
						}
						.onKeyEvent { event ->
							if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
								// A hardware Enter runs the same commit as focus loss.
								val parsed = editText.toIntOrNull()
								if (parsed != null && range.contains(parsed)) {
									if (parsed != value) onValueChange(parsed)
									editText = parsed.toString()
								} else {
									editText = value.toString()
								}
								// Returning true consumes the Enter key-down; other keys pass
								// through.
								true
							} else false
						},
					enabled = enabled,
					textStyle = textStyle,
					singleLine = true,
					keyboardOptions = KeyboardOptions(
						keyboardType = KeyboardType.Number,
						imeAction = ImeAction.Done
					),
					keyboardActions = KeyboardActions(
						onDone = {
							val parsed = editText.toIntOrNull()
							if (parsed != null && range.contains(parsed)) {
								// IME Done applies the same rule, reporting only an in-range value
								// that differs from the current one.
								if (parsed != value) onValueChange(parsed)
								editText = parsed.toString()
							} else {
								editText = value.toString()
							}
						}
					),
					cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
				)
			}
			// The label appears whenever warningMax is set and shares the text color, so it shows
			// the warning tint when over the limit.
			if (warningMax != null) {
				Text(
					text = "/$warningMax",
					color = textColor,
					style = MaterialTheme.typography.bodySmall.copy(
						fontSize = 12.sp,
						fontWeight = FontWeight.Medium
					)
				)
			}
		}

		// Increment button
		IconButton(
			onClick = {
				val newVal = (value + step).coerceIn(range)
				if (newVal != value) {
					// For example, with range 0..10, value 9 and step 5, the result 14 is coerced
					// to 10 and reported.
					onValueChange(newVal)
				}
			},
			enabled = enabled && value < range.last,
			modifier = Modifier.size(36.dp)
		) {
			// The tint follows the button's own enabled condition, so it dims at range.last.
			Icon(
				painter = painterResource(Res.drawable.symbol_add_24),
				contentDescription = "Increase",
				tint = if (enabled && value < range.last) MaterialTheme.colorScheme.primary
				else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
				modifier = Modifier.size(18.dp)
			)
		}
	}
}
