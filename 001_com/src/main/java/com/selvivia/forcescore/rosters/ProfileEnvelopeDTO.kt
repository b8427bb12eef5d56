package com.selvivia.forcescore.rosters

import kotlinx.serialization.Serializable

/**
 * The null default lets payloads lacking a benefits field still deserialize.
 */
@Serializable
private data class ProfileEnvelopeDTO(
    val benefits: SyncedAccountBenefitsDTO? = null
)
