/*
 * Pairs a photo tag's id with its display label.
 */
package com.selvivia.forcesmodels

data class GamePhotoTag(val id: String, val label: String)
