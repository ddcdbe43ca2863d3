/*
 * Data for one registered device; its timestamps are kept as unparsed strings.
 */
package com.qualario.loader.api

data class DeviceRecord(
    val deviceId: String,
    val displayName: String,
    val createdAt: String,
    val lastSeenAt: String,
    val revoked: Boolean
)
