/*
 * Pairs one unit name with its catalogue's display name, which may be null.
 */
package com.selvivia.forcescore.repository

data class CatalogueDownloadUnit(val unitName: String, val catalogueName: String?)
