/*
 * Gson model of an OAuth device-authorization reply that maps snake_case keys. The user enters
 * userCode at verificationUri, and expiresIn and interval are in seconds.
 */
package com.qualario.loader.api

import com.google.gson.annotations.SerializedName

data class DeviceCodeResponse(
    @SerializedName("device_code") val deviceCode: String,
    @SerializedName("user_code") val userCode: String,
    @SerializedName("verification_uri") val verificationUri: String,
    @SerializedName("verification_uri_complete") val verificationUriComplete: String,
    @SerializedName("expires_in") val expiresIn: Int,
    val interval: Int
)
