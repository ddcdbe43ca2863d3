/*
 * Subscription entitlement data; currentPeriodEnd and leaseExpiresAt may be null, and dates stay
 * as strings.
 */
package com.qualario.loader.api

data class EntitlementResponse(
    val status: String,
    val plan: String,
    val features: List<String>,
    val currentPeriodEnd: String?,
    val cancelAtPeriodEnd: Boolean,
    val leaseExpiresAt: String?
)
