package com.selvivia.forcesmodels.services

import kotlinx.serialization.Serializable

/** Answer to an async AI request: the id to poll for its result. */
@Serializable
data class ForcesWebAsyncInitResponse(
    val id: String,
    val status: String? = null,
)
