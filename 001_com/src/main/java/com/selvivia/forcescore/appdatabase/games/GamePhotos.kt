/*
 * Holds three fixed integer settings for game photos; nothing here computes them.
 */
package com.selvivia.forcescore.appdatabase.games

object GamePhotos {
    val maxDimensionPx: Int = 1600
    val jpegQuality: Int = 80
    val maxPhotosPerGame: Int = 10
}
