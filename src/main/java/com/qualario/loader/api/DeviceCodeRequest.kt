/*
 * Gson request body asking for a device code; clientId is serialized as client_id.
 */
package com.qualario.loader.api

import com.google.gson.annotations.SerializedName

data class DeviceCodeRequest(
    @SerializedName("client_id") val clientId: String,
    val scope: String
)
