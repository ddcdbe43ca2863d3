package com.qualario.loader.security

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qualario.loader.clientJar
import com.qualario.loader.envelope
import com.qualario.loader.releaseFor
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ManifestVerifierTest {
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val verifier = ManifestVerifier(PinnedKeyRing(mapOf("test-key" to keys.public)))

    private fun verify(envelopeJson: String, floor: Long = 0, fabricLoader: String = "0.19.3") =
        verifier.verify(envelopeJson, floor, "1.21.11", "0.3.0", fabricLoader, "0.141.6+1.21.11")

    private fun refusal(envelopeJson: String, floor: Long = 0, fabricLoader: String = "0.19.3") =
        assertThrows<ManifestVerificationException> { verify(envelopeJson, floor, fabricLoader) }.message

    @Test
    fun `a release signed by a pinned key is accepted, and the checks around it refuse`(@TempDir dir: Path) {
        val target = releaseFor(clientJar(dir.resolve("client.jar")))
        assertEquals(target, verify(envelope(target, keys), floor = 7))

        assertEquals("Manifest release counter is below rollback floor", refusal(envelope(target, keys), floor = 8))
        val otherKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        assertEquals("Manifest signing key is unknown", refusal(envelope(target.copy(signingKeyId = "other"), otherKeys, "other")))
        assertEquals("Manifest signature is invalid", refusal(envelope(target, otherKeys)))
        assertEquals("Fabric Loader version is incompatible", refusal(envelope(target, keys), fabricLoader = "0.20.0"))
        assertEquals("Fabric Loader version is incompatible", refusal(envelope(target, keys), fabricLoader = "0.18.9"))
        assertEquals("Artifact download host is not allowlisted", refusal(envelope(target.copy(downloadUrl = "https://evil.example/a.jar"), keys)))
        assertEquals("Manifest is expired", refusal(envelope(target.copy(expiresAt = target.issuedAt), keys)))
    }

    @Test
    fun `a payload changed after signing is refused`(@TempDir dir: Path) {
        val signed = Gson().fromJson(envelope(releaseFor(clientJar(dir.resolve("client.jar"))), keys), JsonObject::class.java)
        val payload = String(Base64.getUrlDecoder().decode(signed.get("payload").asString)).replace("\"1.2.0\"", "\"1.2.1\"")
        signed.addProperty("payload", Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()))
        assertEquals("Manifest signature is invalid", refusal(signed.toString()))
        assertEquals("Manifest envelope is incomplete", refusal("{}"))
    }

    @Test
    fun `the artifact must match the signed length and SHA-256`(@TempDir dir: Path) {
        val jar = clientJar(dir.resolve("client.jar"))
        val target = releaseFor(jar)
        ArtifactVerifier.verify(jar, target.copy(sha256 = target.sha256!!.uppercase()))
        assertThrows<ManifestVerificationException> { ArtifactVerifier.verify(jar, target.copy(length = target.length + 1)) }
        Files.write(jar, byteArrayOf(1), java.nio.file.StandardOpenOption.APPEND)
        val grown = target.copy(length = Files.size(jar))
        assertEquals("Artifact SHA-256 does not match signed metadata",
            assertThrows<ManifestVerificationException> { ArtifactVerifier.verify(jar, grown) }.message)
    }

    @Test
    fun `the rollback floor is never lowered`(@TempDir dir: Path) {
        val store = RollbackFloorStore(dir.resolve("loader/release-floor.json"))
        assertEquals(0, store.read())
        store.advance(5)
        store.advance(3)
        assertEquals(5, RollbackFloorStore(dir.resolve("loader/release-floor.json")).read())
    }
}
