/*
 * Holds a device's UUID and P-256 EC key pair, either freshly generated or rebuilt from stored
 * Base64 text; publicKeySpki and encodedPrivateKey produce exactly the strings that restore
 * expects.
 */
package com.qualario.loader.auth

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

data class DeviceIdentity(val deviceId: UUID, val keyPair: KeyPair) {
    val publicKey: ECPublicKey get() = keyPair.public as ECPublicKey
    /**
     * Standard Base64 of the X.509 SubjectPublicKeyInfo encoding, not the URL-safe form used
     * inside proofs.
     */
    val publicKeySpki: String get() = Base64.getEncoder().encodeToString(publicKey.encoded)

    /**
     * Standard Base64 of the PKCS#8 encoding, which restore reads back as privateKey.
     */
    fun encodedPrivateKey(): String =
        Base64.getEncoder().encodeToString(keyPair.private.encoded)

    companion object {
        fun create(): DeviceIdentity {
            val keyPairGenerator = KeyPairGenerator.getInstance("EC")
            keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"))
            // Each call pairs the new key pair with a new random device ID.
            return DeviceIdentity(UUID.randomUUID(), keyPairGenerator.generateKeyPair())
        }

        // Malformed Base64 or malformed key bytes make the decoder or the KeyFactory throw.
        fun restore(deviceId: UUID, privateKey: String, publicKey: String): DeviceIdentity {
            val keyFactory = KeyFactory.getInstance("EC")
            val pair = KeyPair(
                keyFactory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))),
                keyFactory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))),
            )
            return DeviceIdentity(deviceId, pair)
        }
    }
}
