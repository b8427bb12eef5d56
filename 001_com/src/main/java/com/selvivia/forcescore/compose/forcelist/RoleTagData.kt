/*
 * Data class pairing a name with an icon that may be null.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.utils.ForcesIcon

data class RoleTagData(val icon: ForcesIcon?, val name: String)
