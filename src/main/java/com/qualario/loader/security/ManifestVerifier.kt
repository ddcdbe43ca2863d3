/*
 * Checks a signed module manifest before the loader acts on it. The JSON envelope is size-checked
 * and parsed with Gson, and its URL-safe Base64 payload is decoded into a ModuleTarget. The
 * target's fields are checked against fixed allowlists, the running versions, the caller's
 * rollback floor and the injected clock. Only then is an Ed25519 signature over the raw payload
 * bytes checked against the key ring. Failures surface as ManifestVerificationException, either
 * thrown by reject or wrapping a parsing error, so callers catch one type.
 */
package com.qualario.loader.security

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.time.Clock
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Base64

/**
 * Holds no mutable state. keyRing supplies public keys by ID for both the known-key check and
 * signature checking, and clock is injectable so time checks can run against a fixed instant.
 */
class ManifestVerifier(
    private val keyRing: PinnedKeyRing,
    private val clock: Clock = Clock.systemUTC(),
) {
    /** Decodes the envelope, validates the payload's constraints, then checks its signature. */
    fun verify(
        envelopeJson: String?,
        persistedReleaseFloor: Long,
        minecraftVersion: String,
        loaderVersion: String,
        fabricLoaderVersion: String,
        fabricApiVersion: String,
    ): ModuleTarget {
        // The limit counts UTF-16 chars, not bytes, and is applied before any parsing so oversized
        // input never reaches Gson.
        if (envelopeJson == null || envelopeJson.length > MAX_ENVELOPE_CHARS) {
            reject("Manifest envelope is missing or too large")
        }

        // Rejections pass through unchanged; other decoding failures are wrapped.
        try {
            val envelope = GSON.fromJson(envelopeJson, SignedManifestEnvelope::class.java)
                ?: reject("Manifest envelope is incomplete")

            val payloadEncoded = envelope.payload
            val signatures = envelope.signatures
            if (payloadEncoded == null || signatures.isNullOrEmpty()) {
                reject("Manifest envelope is incomplete")
            }

            // Malformed Base64 throws IllegalArgumentException, which the handler below reports as
            // an encoding error. The decoded bytes are kept because the signature covers exactly
            // these bytes, not a re-serialized object.
            val payload = Base64.getUrlDecoder().decode(payloadEncoded)
            if (payload.isEmpty() || payload.size > MAX_PAYLOAD_BYTES) {
                reject("Manifest payload is empty or too large")
            }

            val target = GSON.fromJson(payload.toString(StandardCharsets.UTF_8), ModuleTarget::class.java)
                ?: reject("Manifest payload is invalid")
            validateTarget(
                target, persistedReleaseFloor, minecraftVersion, loaderVersion,
                fabricLoaderVersion, fabricApiVersion,
            )
            // Fields are checked before the signature, so an unsigned payload can still fail with
            // a field message. The signing key ID read from the payload only counts once a
            // signature under that same key verifies.
            verifySignatures(payload, signatures, target.signingKeyId)
            return target
        } catch (error: ManifestVerificationException) {
            throw error
        } catch (error: IllegalArgumentException) {
            throw ManifestVerificationException("Manifest encoding is invalid", error)
        } catch (error: JsonParseException) {
            throw ManifestVerificationException("Manifest encoding is invalid", error)
        }
    }

    private fun validateTarget(
        target: ModuleTarget,
        releaseFloor: Long,
        minecraftVersion: String,
        loaderVersion: String,
        fabricLoaderVersion: String,
        fabricApiVersion: String,
    ) {
        if (target.schemaVersion != 1) reject("Unsupported manifest schema")
        if (target.moduleId != "jelly-premium") reject("Module ID is not allowlisted")
        if (target.entrypoint != "meteordevelopment.meteorclient.MeteorClient") {
            reject("Module entrypoint is not allowlisted")
        }
        if (!SEMANTIC_VERSION.matches(target.version.orEmpty())) reject("Module version is invalid")
        if (target.minecraftVersion != minecraftVersion) reject("Minecraft version is incompatible")
        if (compareVersions(loaderVersion, target.minimumLoaderVersion) < 0) {
            reject("Jelly Loader is too old")
        }
        if (!matchesRange(fabricLoaderVersion, target.fabricLoaderRange)) {
            reject("Fabric Loader version is incompatible")
        }
        if (!matchesRange(fabricApiVersion, target.fabricApiRange)) {
            reject("Fabric API version is incompatible")
        }

        if (!SHA256.matches(target.sha256.orEmpty())) reject("Artifact SHA-256 is invalid")
        if (target.length <= 0 || target.length > MAX_ARTIFACT_BYTES) {
            reject("Artifact length is invalid")
        }
        // An equal counter passes, so re-verifying the release recorded as the floor succeeds: a
        // floor of 5 accepts 5 and 6 but rejects 4.
        if (target.releaseCounter < releaseFloor) {
            reject("Manifest release counter is below rollback floor")
        }
        if (target.releaseCounter < 1) reject("Manifest release counter is invalid")
        if (keyRing.find(target.signingKeyId) == null) reject("Manifest signing key is unknown")
        // Object IDs start with a letter or digit, are at most 256 characters of letters, digits,
        // '.', '_', '/' and '-', and may not contain '..'.
        if (!OBJECT_ID.matches(target.objectId.orEmpty()) || target.objectId.orEmpty().contains("..")) {
            reject("Artifact object ID is invalid")
        }

        val issuedAt = parseInstant(target.issuedAt, "issue time")
        val expiresAt = parseInstant(target.expiresAt, "expiry")
        val now = clock.instant()
        // Allows 60 seconds of clock skew: with now at 12:00:00, an issue time of 12:00:45 passes
        // and 12:01:01 is rejected.
        if (issuedAt.isAfter(now.plusSeconds(60))) reject("Manifest issue time is in the future")
        if (!expiresAt.isAfter(now)) reject("Manifest is expired")
        if (!expiresAt.isAfter(issuedAt)) reject("Manifest expiry precedes issue time")
        // The lease is optional. When present it must lie in the future and be no later than
        // issuedAt plus the lease limit; the limit is measured from issuedAt, not from now.
        target.offlineLeaseExpiresAt?.let { value ->
            val lease = parseInstant(value, "offline lease expiry")
            if (!lease.isAfter(now)) reject("Offline entitlement lease is expired")
            if (lease.isAfter(issuedAt.plusSeconds(MAX_OFFLINE_LEASE_SECONDS))) {
                reject("Offline entitlement lease exceeds 72 hours")
            }
        }
        target.downloadUrl?.let { value ->
            val uri = URI.create(value)
            if (!uri.scheme.equals("https", ignoreCase = true) ||
                uri.host !in DOWNLOAD_HOSTS ||
                uri.userInfo != null
            ) {
                reject("Artifact download host is not allowlisted")
            }
        }
    }

    private fun verifySignatures(
        payload: ByteArray,
        signatures: List<ManifestSignature>,
        requiredKeyId: String?,
    ) {
        for (signature in signatures) {
            // Only signatures naming the key ID from the payload are tried, and the first one that
            // verifies ends the search.
            if (signature.keyId != requiredKeyId) continue
            val key = keyRing.find(signature.keyId) ?: continue
            try {
                val verifier = Signature.getInstance("Ed25519")
                verifier.initVerify(key)
                verifier.update(payload)
                if (verifier.verify(Base64.getUrlDecoder().decode(signature.signature))) return
            } catch (_: Exception) {
                // Malformed or unsupported candidate: try the next pinned signature.
            }
        }
        reject("Manifest signature is invalid")
    }

    companion object {
        private const val MAX_ENVELOPE_CHARS = 131_072
        private const val MAX_PAYLOAD_BYTES = 65_536
        /**
         * 512 shifted left 20 bits, that is 512 MiB.
         */
        private const val MAX_ARTIFACT_BYTES = 512L shl 20
        /**
         * 72 hours in seconds, 259,200.
         */
        private const val MAX_OFFLINE_LEASE_SECONDS = 72L * 60L * 60L
        private val SHA256 = Regex("[a-fA-F0-9]{64}")
        private val SEMANTIC_VERSION = Regex("\\d+\\.\\d+\\.\\d+(?:[-+][0-9A-Za-z.-]+)?")
        private val OBJECT_ID = Regex("[a-zA-Z0-9][a-zA-Z0-9._/-]{0,255}")
        internal val DOWNLOAD_HOSTS = setOf("api.modhost.example", "artifacts.modhost.example")
        private val GSON = Gson()

        /**
         * Instant.parse needs an ISO-8601 instant. A null value makes it throw
         * NullPointerException, which maps to the same field-specific message.
         */
        private fun parseInstant(value: String?, field: String): Instant =
            try {
                Instant.parse(value)
            } catch (error: DateTimeParseException) {
                throw ManifestVerificationException("Manifest $field is invalid", error)
            } catch (error: NullPointerException) {
                throw ManifestVerificationException("Manifest $field is invalid", error)
            }

        /**
         * Splits both strings on '.', '+' or '-' into at most four parts and compares the leading
         * digits of each part as numbers, treating missing parts as 0. So "1.2" equals "1.2.0",
         * and "0.16.10" beats "0.16.9" because 10 > 9. The fourth part keeps the rest of the
         * string: "1.2.3+7" compares 7, while "1.2.3-rc.1" rejects because "rc.1" has no leading
         * digits.
         */
        internal fun compareVersions(left: String?, right: String?): Int {
            if (left == null || right == null) reject("Loader version is missing")
            val leftParts = left.split(Regex("[.+-]"), limit = 4)
            val rightParts = right.split(Regex("[.+-]"), limit = 4)
            for (index in 0 until maxOf(leftParts.size, rightParts.size)) {
                val leftPart = leftParts.getOrNull(index)?.numericPrefix() ?: 0
                val rightPart = rightParts.getOrNull(index)?.numericPrefix() ?: 0
                if (leftPart != rightPart) return leftPart.compareTo(rightPart)
            }
            return 0
        }

        /**
         * Every comma-separated condition must hold: "0.16.9" matches ">=0.15.0, <0.17" because
         * 0.16.9 >= 0.15.0 and 16 < 17 in the second part. Two-character operators are tested
         * before their one-character prefixes, and a bare version requires equality. An empty
         * condition, such as one from a trailing comma, reaches numericPrefix and rejects.
         */
        internal fun matchesRange(version: String?, range: String?): Boolean {
            if (version == null || range.isNullOrBlank()) reject("Compatibility range is missing")
            return range.split(',').all { rawCondition ->
                val condition = rawCondition.trim()
                when {
                    condition.startsWith(">=") -> compareVersions(version, condition.drop(2).trim()) >= 0
                    condition.startsWith(">") -> compareVersions(version, condition.drop(1).trim()) > 0
                    condition.startsWith("<=") -> compareVersions(version, condition.drop(2).trim()) <= 0
                    condition.startsWith("<") -> compareVersions(version, condition.drop(1).trim()) < 0
                    else -> compareVersions(version, condition) == 0
                }
            }
        }

        /**
         * Rejects a part with no leading digits or with digits that overflow Int. Text after the
         * digits is ignored, so "3rc" counts as 3.
         */
        private fun String.numericPrefix(): Int =
            Regex("^(\\d+)").find(this)?.groupValues?.get(1)?.toIntOrNull()
                ?: reject("Loader version is invalid")

        /**
         * The Nothing return type lets callers use reject after ?: and lets the compiler
         * smart-cast values that were checked before it.
         */
        private fun reject(message: String): Nothing = throw ManifestVerificationException(message)
    }
}
