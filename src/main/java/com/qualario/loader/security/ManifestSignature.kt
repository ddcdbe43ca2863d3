/*
 * Holds a manifest's key id and signature text, both nullable.
 */
package com.qualario.loader.security

data class ManifestSignature(val keyId: String?, val signature: String?)
