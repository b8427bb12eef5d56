package com.selvivia.forcescore.helpers

/**
 * Tracks Pro entitlement from both the RevenueCat entitlement and the signed-in
 * account. The user counts as subscribed while either source reports Pro.
 */
internal data class ProEntitlementState(
    val rcProActive: Boolean = false,
    val accountProActive: Boolean = false,
) {
    val subscribed: Boolean
        get() = rcProActive || accountProActive

    fun withRcResult(isActive: Boolean): ProEntitlementState {
        return copy(rcProActive = isActive)
    }

    /**
     * Only a positive account result is adopted; null or false leaves the current flag as it is,
     * unlike withAccountProResult.
     */
    fun adoptingAccountPro(active: Boolean?): ProEntitlementState {
        return if (active == true) {
            copy(accountProActive = true)
        } else {
            this
        }
    }

    fun withAccountProResult(isActive: Boolean): ProEntitlementState {
        return copy(accountProActive = isActive)
    }

    /**
     * Only the account source is cleared, so an active RevenueCat entitlement still keeps the user
     * subscribed.
     */
    fun clearedForSignOut(): ProEntitlementState {
        return copy(accountProActive = false)
    }
}
