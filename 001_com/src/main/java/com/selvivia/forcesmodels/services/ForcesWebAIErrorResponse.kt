/*
 * Serializable error payload pairing an error flag with its reason text.
 */
package com.selvivia.forcesmodels.services

import kotlinx.serialization.Serializable

@Serializable
data class ForcesWebAIErrorResponse(val error: Boolean, val reason: String)
