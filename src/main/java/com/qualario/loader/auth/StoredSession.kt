package com.qualario.loader.auth

/**
 * The device identity in the forms DeviceIdentity.restore reads, and the tokens kept for it.
 */
data class StoredSession(
    val deviceId: String,
    val privateKey: String,
    val publicKey: String,
    val refreshToken: String? = null,
    val accessToken: String? = null,
    val accessTokenExpiresAt: String? = null,
)
