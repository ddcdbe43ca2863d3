/*
 * Gson-mapped OAuth token endpoint reply that carries either a token or an error code with its
 * description.
 */
package com.qualario.loader.api

import com.google.gson.annotations.SerializedName

data class TokenResponse(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("token_type") val tokenType: String?,
    @SerializedName("expires_in") val expiresIn: Int,
    @SerializedName("refresh_token") val refreshToken: String?,
    val scope: String?,
    val error: String?,
    @SerializedName("error_description") val errorDescription: String?,
) {
    /**
     * A reply carrying both a token and an error counts as failed.
     */
    val successful: Boolean get() = accessToken != null && error == null
}
