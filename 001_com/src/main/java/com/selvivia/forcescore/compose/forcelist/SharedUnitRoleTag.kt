/*
 * Draws a small pill-shaped tag with an optional icon and an optional one-line label. Passing a
 * background color gives a filled pill; otherwise a 1 dp outline is drawn. The icon and label tint
 * fall back to the theme's secondary color.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun SharedUnitRoleTag(icon: Painter?=null,
                      name:String="",
                      color: Color? = null,
                      borderColor: Color?=null,
                      backgroundColor: Color?=null,
                      modifier: Modifier = Modifier)
{
    // The pill is fixed at 20 dp tall, so a long label is cut off with an ellipsis instead of
    // wrapping.
    Row(
        modifier = (if(backgroundColor!=null)
            {
                // With a background the border is skipped, so borderColor is ignored.
                modifier
                    .background(backgroundColor, shape = RoundedCornerShape(100f))
            } else
            {
                // The outline color falls back from borderColor to color to the theme secondary,
                // so passing only color = red gives a red outline.
                modifier
                    .border(1.dp, borderColor ?: color ?: MaterialTheme.colorScheme.secondary, RoundedCornerShape(100f))
            })
            .height(20.dp)
            .padding(horizontal=4.5.dp),
        verticalAlignment = Alignment.CenterVertically)
    {
        if(icon!=null)
        {
            Icon(icon,
                contentDescription=null,
                Modifier.size(14.dp),
                color ?: MaterialTheme.colorScheme.secondary)
        }

        // An empty name leaves out the Text, so an icon-only tag gets no extra label padding.
        if(name!="")
        {
            Text(text=name,
                modifier = Modifier.padding(horizontal=2.dp, vertical=2.dp),
                color ?: MaterialTheme.colorScheme.secondary,
                textAlign= TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium)
        }
    }
}
