/*
 * Lists the six kinds of search result, marked serializable so kotlinx.serialization can encode
 * them.
 */
package com.selvivia.forcescore.viewmodels

import kotlinx.serialization.Serializable

@Serializable enum class SearchResultType { UNIT, STRATAGEM, DEPLOYMENT_MAP, PRIMARY_MISSION, BATTLEPLAN, BATTLE_TACTIC }
