package com.qualario.loader.security

/**
 * payload is the base64url JSON of a ModuleTarget; each signature is Ed25519 over those bytes.
 */
data class SignedManifestEnvelope(val payload: String?, val signatures: List<ManifestSignature>?)
