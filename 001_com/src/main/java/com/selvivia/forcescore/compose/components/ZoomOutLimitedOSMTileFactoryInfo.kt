package com.selvivia.forcescore.compose.components

import org.jxmapviewer.OSMTileFactoryInfo

private class ZoomOutLimitedOSMTileFactoryInfo : OSMTileFactoryInfo() {
    /**
     * JXMapViewer zoom numbers grow outward, so this caps how far users zoom out.
     */
    override fun getMaximumZoomLevel(): Int = 17
}
