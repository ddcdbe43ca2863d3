/*
 * Request data that registers a device with a name and an SPKI-encoded public key.
 */
package com.qualario.loader.api

data class DeviceRegistrationRequest(
    val deviceId: String,
    val displayName: String,
    val publicKeySpki: String
)
