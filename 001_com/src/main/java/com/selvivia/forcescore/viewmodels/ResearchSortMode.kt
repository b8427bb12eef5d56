/*
 * Lists the two research sort orders, by name or by cost.
 */
package com.selvivia.forcescore.viewmodels

enum class ResearchSortMode { NAME, COST }
