package com.qualario.loader.security

/**
 * The signed release metadata, read by Gson from the manifest payload; ManifestVerifier checks
 * every field before anything else uses it.
 */
data class ModuleTarget(
    val schemaVersion: Int = 0,
    val moduleId: String? = null,
    val entrypoint: String? = null,
    val version: String? = null,
    val minecraftVersion: String? = null,
    val minimumLoaderVersion: String? = null,
    val fabricLoaderRange: String? = null,
    val fabricApiRange: String? = null,
    val sha256: String? = null,
    val length: Long = 0,
    val releaseCounter: Long = 0,
    val signingKeyId: String? = null,
    val objectId: String? = null,
    val issuedAt: String? = null,
    val expiresAt: String? = null,
    val offlineLeaseExpiresAt: String? = null,
    val downloadUrl: String? = null,
)
