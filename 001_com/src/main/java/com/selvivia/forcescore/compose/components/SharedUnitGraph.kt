package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.thumbnails.SharedUnitThumbnailView
import com.selvivia.forcescore.meta.graph.GraphNodeLayout
import com.selvivia.forcescore.meta.graph.UnitGraphLayoutEngine
import com.selvivia.forcescore.meta.models.UnitGraphDTO
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcesmodels.AppCopy
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_network_intelligence_24
import kotlin.math.sqrt

/**
 * Zoom is kept between these bounds by the transform handler. TAP_SLOP is compared after the tap
 * is mapped back into layout coordinates, so on screen it grows with zoom: at zoom 2 it covers 32
 * pixels.
 */
private const val MIN_ZOOM = 0.5f
private const val MAX_ZOOM = 4f
private const val TAP_SLOP = 16f

/**
 * Draws a pannable, zoomable graph of units, with an optional search list, a threshold slider, a
 * community legend and a detail card for the selected unit. The caller owns the threshold, the
 * selection, the query and the connections list. Only the measured size, zoom and pan are held
 * here.
 */
@Composable
fun SharedUnitGraph(
    graph: UnitGraphDTO?,
    minCooccurrence: Int,
    onMinCooccurrenceChange: (Int) -> Unit,
    selectedUnit: String?,
    onSelectUnit: (String?) -> Unit,
    connections: List<Pair<String, Int>>,
    modifier: Modifier = Modifier,
    height: Dp = 320.dp,
    searchQuery: String = "",
    onSearchQueryChange: ((String) -> Unit)? = null,
    searchResults: List<String> = emptyList(),
    selectedThumbnail: ByteArray? = null
) {
    // With no graph or no nodes, only the empty state is shown, and none of the state or layout
    // below is created.
    if (graph == null || graph.nodes.isEmpty()) {
        SharedMetaEmptyState(
            Res.drawable.symbol_network_intelligence_24,
            AppCopy.metaGraphEmpty
        )
        return
    }

    // Holds the measured width in x and the height in y. It starts at zero, so the first layout
    // runs for a 0×0 area and runs again once onSizeChanged reports the real size.
    var size by remember { mutableStateOf(Offset.Zero) }
    var zoom by remember { mutableStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }

    // The layout is keyed on the graph, the measured size and the threshold only. Pan and zoom
    // gestures therefore redraw without running the layout engine again.
    val layout = remember(graph, size, minCooccurrence) {
        UnitGraphLayoutEngine.layout(
            graph = graph,
            width = size.x,
            height = size.y,
            minCooccurrence = minCooccurrence
        )
    }
    // Each community gets the colour for its position in layout.communities. If that list changes
    // order, a community can change colour.
    val communityColors = remember(layout.communities) {
        layout.communities.mapIndexed { index, community ->
            community to fallbackFactionColor(index)
        }.toMap()
    }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val accent = MaterialTheme.colorScheme.primary
    val canvasBackground = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    // Each gesture multiplies the zoom and then clamps it, so 3.5 × 1.5 = 5.25 becomes 4. Pan is
    // added in screen pixels with no bound. The rotation argument is ignored.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        zoom = (zoom * zoomChange).coerceIn(MIN_ZOOM, MAX_ZOOM)
        pan += panChange
    }
    // This is null when the graph has no edges, and the slider range then falls back to 0..1.
    val maxCooccurrence = graph.edges.maxOfOrNull { edge -> edge.cooccurrence }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (onSearchQueryChange != null) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search units") },
                singleLine = true
            )
            // Tapping a result selects that unit and resets the query through the caller's
            // callback.
            searchResults.forEach { unit ->
                Text(
                    text = unit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerInput(unit) {
                            detectTapGestures {
                                onSelectUnit(unit)
                                onSearchQueryChange("")
                            }
                        }
                        .padding(vertical = 2.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .background(canvasBackground, RoundedCornerShape(12.dp))
                .onSizeChanged { s -> size = Offset(s.width.toFloat(), s.height.toFloat()) }
                .transformable(transformState)
                .pointerInput(layout, zoom, pan) {
                    detectTapGestures { tap ->
                        // Undo the view transform to get the tap in layout coordinates
                        val contentPoint = (tap - pan) / zoom
                        // For example, a tap at (300, 200) with pan (100, 0) and zoom 2 lands at
                        // (100, 100) in the layout. A tap away from every node yields null and
                        // clears the selection.
                        onSelectUnit(nearestTo(layout.nodes, contentPoint)?.name)
                    }
                }
        ) {
            Canvas(modifier = Modifier.fillMaxWidth().height(height)) {
                // Drawing happens in layout coordinates inside the view transform. That is the
                // same mapping the tap handler above inverts.
                withViewTransform(zoom, pan) {
                    // edge.from and edge.to are used as indices into layout.nodes.
                    layout.edges.forEach { edge ->
                        val from = layout.nodes[edge.from]
                        val to = layout.nodes[edge.to]
                        // An edge is highlighted when either end is the selected unit.
                        val touchesSelected = selectedUnit != null &&
                            (from.name == selectedUnit || to.name == selectedUnit)
                        val color = if (touchesSelected) accent else muted
                        // Stroke width and alpha both grow with the edge weight. A weight of 1.0
                        // gives width 3 and alpha 0.5. A highlighted edge uses a fixed alpha of
                        // 0.9.
                        drawLine(
                            color = color,
                            start = Offset(from.x, from.y),
                            end = Offset(to.x, to.y),
                            strokeWidth = 0.5f + edge.weight * 2.5f,
                            alpha = if (touchesSelected) 0.9f else 0.15f + edge.weight * 0.35f
                        )
                    }
                    // Nodes are drawn after the edges, so circles cover the line ends.
                    layout.nodes.forEach { node ->
                        val isSelected = node.name == selectedUnit
                        // The selected node takes the accent colour. Any other node uses its
                        // community colour, or the muted colour.
                        val color = if (isSelected) accent else colorFor(node, communityColors, muted)
                        drawCircle(
                            color = color,
                            radius = node.radius,
                            center = Offset(node.x, node.y),
                            alpha = if (selectedUnit != null && !isSelected) 0.45f else 1f
                        )
                    }
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = AppCopy.unitGraphMinEdgeLabel(minCooccurrence),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // The float is truncated toward zero, so dragging to 2.7 reports 2. The top of the
            // range is the largest co-occurrence in the unfiltered graph.
            Slider(
                value = minCooccurrence.toFloat(),
                onValueChange = { onMinCooccurrenceChange(it.toInt()) },
                modifier = Modifier.weight(1f),
                valueRange = 0f..(maxCooccurrence?.toFloat() ?: 1f)
            )
        }

        // The legend uses the same colour map as the canvas, so a swatch matches its nodes.
        if (layout.communities.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                layout.communities.forEach { community ->
                    Row(
                        modifier = Modifier.padding(bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(communityColors[community] ?: muted, CircleShape)
                        )
                        Text(
                            text = community,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }

        if (selectedUnit != null) {
            // If no laid-out node has that name, the card still appears, but without the subtitle.
            val selectedNode = layout.nodes.firstOrNull { it.name == selectedUnit }
            UnitGraphDetailCard(
                unit = selectedUnit,
                node = selectedNode,
                connections = connections,
                thumbnailData = selectedThumbnail,
                onDismiss = { onSelectUnit(null) },
                onSelectUnit = onSelectUnit
            )
        }
    }
}

/**
 * Shows the selected unit's name and optional thumbnail, plus the node's army count and community
 * when a node is known. It also lists the unit's top connections; tapping a connection moves the
 * selection to that unit.
 */
@Composable
private fun UnitGraphDetailCard(
    unit: String,
    node: GraphNodeLayout?,
    connections: List<Pair<String, Int>>,
    thumbnailData: ByteArray?,
    onDismiss: () -> Unit,
    onSelectUnit: (String?) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The thumbnail is shown only when bytes are supplied.
                if (thumbnailData != null) {
                    SharedUnitThumbnailView(
                        thumbnailData = thumbnailData,
                        name = unit,
                        thumbnailSize = ThumbnailSize.Small
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = unit,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    if (node != null) {
                        Text(
                            text = AppCopy.unitGraphNodeSubtitle(node.armiesCount, node.community),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // "Clear" calls onDismiss, which SharedUnitGraph wires to onSelectUnit(null).
                Text(
                    text = "Clear",
                    modifier = Modifier.pointerInput(unit) { detectTapGestures { onDismiss() } },
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Only the first six connections are shown, in the order the caller gives them.
            connections.take(6).forEach { (other, cooccurrence) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerInput(other) { detectTapGestures { onSelectUnit(other) } },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = other,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = AppCopy.unitGraphSharedArmies(cooccurrence),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

/**
 * Shows one filter chip per faction and marks the one equal to selected. Each chip reports its
 * full faction string to onSelect.
 */
@Composable
fun SharedUnitGraphFactionChips(
    factions: List<String>,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // An empty list renders nothing, not even the FlowRow.
    if (factions.isEmpty()) return

    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        factions.forEach { faction ->
            val isSelected = faction == selected
            FilterChip(
                selected = isSelected,
                onClick = { onSelect(faction) },
                label = { Text(faction.substringAfterLast(" - "), maxLines = 1) }
            )
        }
    }
}

// Closest node to the point, only if the point lies within its radius plus a tap tolerance
private fun nearestTo(nodes: List<GraphNodeLayout>, point: Offset): GraphNodeLayout? =
    nodes.minByOrNull { node ->
        val dx = node.x - point.x
        val dy = node.y - point.y
        sqrt(dx * dx + dy * dy)
    }?.takeIf { node ->
        val dx = node.x - point.x
        val dy = node.y - point.y
        // The nearest node counts as a hit only inside its radius plus TAP_SLOP. For a node of
        // radius 10 at the origin, the point (20, 0) hits, since 20 ≤ 26, and (30, 0) misses. An
        // empty list gives null.
        sqrt(dx * dx + dy * dy) <= node.radius + TAP_SLOP
    }

/**
 * Returns the fallback when the node has no community or its community has no entry in the map.
 */
private fun colorFor(
    node: GraphNodeLayout,
    communityColors: Map<String, Color>,
    fallback: Color
): Color = node.community?.let(communityColors::get) ?: fallback

/**
 * Translating first and then scaling about the origin maps a layout point p to p × scale + pan.
 * That is why the tap handler computes (tap − pan) / zoom.
 */
private inline fun DrawScope.withViewTransform(scale: Float, pan: Offset, block: DrawScope.() -> Unit) {
    withTransform(
        {
            translate(pan.x, pan.y)
            scale(scale, scale, Offset.Zero)
        }
    ) {
        block()
    }
}
