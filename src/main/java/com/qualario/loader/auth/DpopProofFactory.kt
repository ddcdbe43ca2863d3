/*
 * Builds DPoP proof JWTs with a header that embeds the device's public key as a JWK, claims bound
 * to one HTTP method and URI, and an ES256 signature from the device's private key. The header and
 * claims are serialized, Base64url-encoded without padding and joined with a dot. That text is
 * signed with SHA256withECDSA, and the DER signature is repacked as 64 raw bytes before it is
 * appended. The injectable clock sets the issued-at time.
 */
package com.qualario.loader.auth

import com.google.gson.JsonObject
import java.math.BigInteger
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.Signature
import java.time.Clock
import java.util.Base64
import java.util.UUID

class DpopProofFactory(private val clock: Clock = Clock.systemUTC()) {
    fun create(
        identity: DeviceIdentity,
        method: String,
        uri: URI,
        accessToken: String?,
    ): String {
        val publicKey = identity.publicKey
        val header = JsonObject().apply {
            addProperty("typ", "dpop+jwt")
            addProperty("alg", "ES256")
            add("jwk", JsonObject().apply {
                addProperty("kty", "EC")
                addProperty("crv", "P-256")
                // x and y each become exactly 32 bytes, the fixed coordinate size for a P-256 JWK.
                addProperty("x", coordinate(publicKey.w.affineX))
                addProperty("y", coordinate(publicKey.w.affineY))
            })
        }
        val claims = JsonObject().apply {
            // Each proof gets a fresh random ID, so no two proofs share a jti.
            addProperty("jti", UUID.randomUUID().toString())
            addProperty("htm", method.uppercase())
            // The fragment is dropped, so a URI ending in #top loses that suffix while any query
            // stays.
            addProperty("htu", uri.toString().substringBefore('#'))
            addProperty("iat", clock.instant().epochSecond)
            // The ath claim is sent only with a non-blank token and holds the Base64url form of
            // the token's SHA-256 digest.
            if (!accessToken.isNullOrBlank()) {
                val hash = MessageDigest.getInstance("SHA-256")
                    .digest(accessToken.toByteArray(StandardCharsets.UTF_8))
                addProperty("ath", BASE64_URL.encodeToString(hash))
            }
        }
        val signingInput = "${encodeJson(header)}.${encodeJson(claims)}"
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(identity.keyPair.private)
        signature.update(signingInput.toByteArray(StandardCharsets.US_ASCII))
        return "$signingInput.${BASE64_URL.encodeToString(derToJose(signature.sign(), 64))}"
    }

    // Left-pads or trims the coordinate to a fixed 32-byte big-endian form.
    private fun coordinate(value: BigInteger): String {
        val source = value.toByteArray()
        val target = ByteArray(32)
        val copyLength = minOf(source.size, target.size)
        // BigInteger may add a sign byte: a 33-byte array starts copying at index 1, while a
        // 31-byte array lands at target index 1.
        System.arraycopy(source, maxOf(0, source.size - target.size), target, target.size - copyLength, copyLength)
        return BASE64_URL.encodeToString(target)
    }

    companion object {
        private val BASE64_URL: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
        private fun encodeJson(value: JsonObject): String =
            BASE64_URL.encodeToString(value.toString().toByteArray(StandardCharsets.UTF_8))

        // Converts a DER-encoded ECDSA signature into the fixed-length R || S form used by JWS.
        internal fun derToJose(der: ByteArray, outputLength: Int): ByteArray {
            require(der.size >= 8 && der[0].toInt() == 0x30) { "Invalid ECDSA signature" }
            // A 0x81 byte at index 1 means the sequence length sits in the next byte, so R's tag
            // is at index 3 rather than index 2.
            var pos = if (der[1] == 0x81.toByte()) 3 else 2
            require(der[pos].toInt() == 0x02) { "Invalid ECDSA R value" }
            val rLength = der[++pos].toInt() and 0xff
            val r = der.copyOfRange(pos + 1, pos + 1 + rLength)
            pos += 1 + rLength
            require(der[pos].toInt() == 0x02) { "Invalid ECDSA S value" }
            val sLength = der[++pos].toInt() and 0xff
            val s = der.copyOfRange(pos + 1, pos + 1 + sLength)
            val output = ByteArray(outputLength)
            copyUnsigned(r, output, 0, outputLength / 2)
            copyUnsigned(s, output, outputLength / 2, outputLength / 2)
            return output
        }

        private fun copyUnsigned(value: ByteArray, output: ByteArray, outputOffset: Int, size: Int) {
            // For size 32, a 33-byte R with a leading zero keeps its last 32 bytes, while a
            // 31-byte S is written one byte in, leaving a zero pad.
            val sourceOffset = if (value.size > size) value.size - size else 0
            val copyLength = minOf(value.size, size)
            System.arraycopy(value, sourceOffset, output, outputOffset + size - copyLength, copyLength)
        }
    }
}
