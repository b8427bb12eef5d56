/*
 * Four sort orders for stratagems: by name or cp, each ascending or descending.
 */
package com.selvivia.forcesmodels.viewmodels

enum class StratagemSortOption { NAME_ASC, NAME_DESC, CP_ASC, CP_DESC }
