package com.selvivia.forcescore.compose.components

import com.selvivia.forcescore.repository.StubHosts
import org.jxmapviewer.OSMTileFactoryInfo

/** Tiles come through [StubHosts], so the replacement server can serve them. */
internal class ZoomOutLimitedOSMTileFactoryInfo : OSMTileFactoryInfo("OpenStreetMap", StubHosts.url("https://tile.openstreetmap.org")) {
    /**
     * JXMapViewer zoom numbers grow outward, so this caps how far users zoom out.
     */
    override fun getMaximumZoomLevel(): Int = 17
}
