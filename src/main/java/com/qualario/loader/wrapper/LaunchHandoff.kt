/*
 * Passes an authorized client artifact from the launching process to a Fabric launch through a
 * signed properties file. create checks the artifact, then writes its absolute path, hash, release
 * counter, a random nonce and a five-minute expiry with an HMAC-SHA256 signature, and returns the
 * file together with the encoded secret. verifyFabricLaunch reads the file path and secret back
 * from system properties and checks the signature, the expiry and the artifact. It then requires
 * that the loaded jelly-client mod comes from that same path.
 */
package com.qualario.loader.wrapper

import com.qualario.loader.security.ArtifactVerifier
import com.qualario.loader.security.ModuleTarget
import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.Properties
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.createDirectories
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream

object LaunchHandoff {
    const val FILE_PROPERTY = "jelly.loader.handoff"
    const val SECRET_PROPERTY = "jelly.loader.handoffSecret"

    fun create(directory: Path, client: Path, target: ModuleTarget): HandoffLaunch {
        val normalizedClient = client.toAbsolutePath().normalize()
        ArtifactVerifier.verify(normalizedClient, target)
        directory.createDirectories()
        // A fresh 32-byte key for each handoff; it goes only into the returned HandoffLaunch and
        // is never written to the file.
        val secret = ByteArray(32).also(SecureRandom()::nextBytes)
        // The random nonce makes each signed payload unique, even when the path and target repeat.
        val nonce = ByteArray(24).also(SecureRandom()::nextBytes)
        val values = linkedMapOf(
            "expiresAt" to Instant.now().plusSeconds(300).toString(),
            "clientPath" to encode(normalizedClient.toString().toByteArray(Charsets.UTF_8)),
            "sha256" to (target.sha256 ?: "").lowercase(Locale.ROOT),
            "releaseCounter" to target.releaseCounter.toString(),
            "nonce" to encode(nonce),
        )
        // The signature covers canonical, not the map order, so verify can rebuild the same string
        // from Properties, whose iteration order is unspecified.
        values["signature"] = sign(secret, canonical(values))
        val file = directory.resolve("launch.handoff")
        file.outputStream().use { output ->
            Properties().also { properties ->
                values.forEach { (key, value) -> properties.setProperty(key, value) }
                properties.store(output, null)
            }
        }
        // The secret is unpadded URL-safe Base64, which verify decodes with the URL decoder.
        return HandoffLaunch(file, encode(secret))
    }

    fun verify(file: Path, encodedSecret: String, now: Instant = Instant.now()): VerifiedHandoff {
        val properties = Properties().also { properties -> file.inputStream().use(properties::load) }
        val fields = linkedMapOf(
            "expiresAt" to properties.required("expiresAt"),
            "clientPath" to properties.required("clientPath"),
            "sha256" to properties.required("sha256"),
            "releaseCounter" to properties.required("releaseCounter"),
            "nonce" to properties.required("nonce"),
        )
        val secret = Base64.getUrlDecoder().decode(encodedSecret)
        // The signature is recomputed from the five loaded fields, so a change to any field or to
        // the signature makes the comparison below fail.
        val expected = sign(secret, canonical(fields))
        val actual = properties.required("signature")
        // The strings are compared as bytes with MessageDigest.isEqual.
        if (!MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), actual.toByteArray(Charsets.US_ASCII))) {
            throw IllegalArgumentException("Jelly launch handoff signature is invalid")
        }
        // Expiry is exclusive: a handoff whose expiresAt equals now is already rejected.
        if (!Instant.parse(fields.getValue("expiresAt")).isAfter(now)) {
            throw IllegalArgumentException("Jelly launch handoff has expired")
        }
        // The path is normalized the same way as in create and as the mod origin paths in
        // verifyFabricLaunch, so the later list comparison matches equal paths.
        val clientPath = Path.of(String(Base64.getUrlDecoder().decode(fields.getValue("clientPath")), Charsets.UTF_8))
            .toAbsolutePath().normalize()
        if (!clientPath.isRegularFile()) throw IllegalArgumentException("Temporary Jelly client is missing")
        // Only sha256, releaseCounter and length come from the handoff or the file. Every other
        // field is fixed.
        val target = ModuleTarget(
            schemaVersion = 1,
            moduleId = "jelly-premium",
            version = "0.0.0",
            minecraftVersion = GateService.MINECRAFT_VERSION,
            downloadUrl = "",
            issuedAt = "",
            expiresAt = "",
            sha256 = fields.getValue("sha256"),
            length = clientPath.fileSize(),
            releaseCounter = fields.getValue("releaseCounter").toLong(),
        )
        // The signed sha256 and releaseCounter go to ArtifactVerifier together with the current
        // on-disk length of the file.
        ArtifactVerifier.verify(clientPath, target)
        return VerifiedHandoff(clientPath, target.sha256 ?: "", target.releaseCounter)
    }

    fun verifyFabricLaunch(loader: FabricLoader): VerifiedHandoff {
        // A missing property throws IllegalStateException through error before any file is read.
        val path = Path.of(System.getProperty(FILE_PROPERTY) ?: error("Missing Jelly launch handoff"))
        val secret = System.getProperty(SECRET_PROPERTY) ?: error("Missing Jelly launch secret")
        try {
            val verified = verify(path, secret)
            val active = loader.getModContainer("jelly-client").orElseThrow {
                IllegalStateException("Temporary Jelly client was not discovered")
            }.origin.paths.map { it.toAbsolutePath().normalize() }
            if (verified.clientPath !in active) {
                throw IllegalArgumentException("Loaded Jelly client does not match the authorized temporary artifact")
            }
            return verified
        } finally {
            // The secret property is cleared whether verification returns or throws, so it is gone
            // from System properties afterwards.
            System.clearProperty(SECRET_PROPERTY)
        }
    }

    /**
     * Both sides join the fields in this fixed order, for example "expiresAt=…\nclientPath=…"; a
     * missing key makes getValue throw.
     */
    private fun canonical(values: Map<String, String>): String =
        listOf("expiresAt", "clientPath", "sha256", "releaseCounter", "nonce")
            .joinToString("\n") { "$it=${values.getValue(it)}" }

    private fun sign(secret: ByteArray, canonical: String): String =
        Mac.getInstance("HmacSHA256").let { mac ->
            mac.init(SecretKeySpec(secret, "HmacSHA256"))
            encode(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)))
        }

    /**
     * Blank values count as missing, so an empty sha256 written by create makes verify throw here.
     */
    private fun Properties.required(name: String): String = getProperty(name)?.takeIf(String::isNotBlank)
        ?: throw IllegalStateException("Jelly launch handoff is incomplete")

    /**
     * The same unpadded URL-safe encoding is used for the secret, the nonce, the client path and
     * the signature.
     */
    private fun encode(value: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(value)
}
