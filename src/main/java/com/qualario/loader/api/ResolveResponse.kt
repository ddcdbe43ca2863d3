package com.qualario.loader.api

/**
 * signedManifest is the SignedManifestEnvelope JSON, checked by ManifestVerifier.
 */
data class ResolveResponse(val signedManifest: String?)
