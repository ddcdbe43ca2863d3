package com.qualario.loader.auth

import com.google.gson.JsonParser
import java.math.BigInteger
import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DpopProofFactoryTest {
    @Test
    fun `the proof's ES256 signature verifies with the key in its header`() {
        val identity = DeviceIdentity.create()
        val proof = DpopProofFactory().create(identity, "get", URI("https://api.gate-service.example/v1/entitlement?x=1#frag"), "token")
        val (header, claims, signature) = proof.split('.').map { Base64.getUrlDecoder().decode(it) }
        val jwk = JsonParser.parseString(String(header)).asJsonObject.getAsJsonObject("jwk")
        fun coordinate(name: String) = BigInteger(1, Base64.getUrlDecoder().decode(jwk.get(name).asString))
        val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(coordinate("x"), coordinate("y")), identity.publicKey.params))

        val verifier = Signature.getInstance("SHA256withECDSAinP1363Format")
        verifier.initVerify(key)
        verifier.update(proof.substringBeforeLast('.').toByteArray())
        assertTrue(verifier.verify(signature))
        val body = JsonParser.parseString(String(claims)).asJsonObject
        assertEquals("GET", body.get("htm").asString)
        assertEquals("https://api.gate-service.example/v1/entitlement?x=1", body.get("htu").asString)
        val ath = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest("token".toByteArray()))
        assertEquals(ath, body.get("ath").asString)
    }
}
