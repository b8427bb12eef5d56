/*
 * Serializable wrapper whose benefits field defaults to null when missing.
 */
package com.selvivia.forcescore.rosters

import kotlinx.serialization.Serializable

@Serializable
internal data class ProfileEnvelopeDTO(
    val benefits: SyncedAccountBenefitsDTO? = null
)
