package com.qualario.loader

import com.google.gson.Gson
import com.qualario.loader.security.ManifestSignature
import com.qualario.loader.security.ModuleTarget
import com.qualario.loader.security.SignedManifestEnvelope
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.MessageDigest
import java.security.Signature
import java.time.Instant
import java.util.Base64
import java.util.HexFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The client entrypoint that ManifestVerifier allowlists. */
const val CLIENT_ENTRYPOINT = "meteordevelopment.meteorclient.MeteorClient"

/** A small mod jar whose fabric.mod.json names the paid client's id and entrypoint. */
fun clientJar(path: Path): Path {
    ZipOutputStream(Files.newOutputStream(path)).use { zip ->
        zip.putNextEntry(ZipEntry("fabric.mod.json"))
        zip.write("""{"id":"jelly-client","entrypoints":{"client":["$CLIENT_ENTRYPOINT"]}}""".toByteArray())
    }
    return path
}

/** A release that passes every ManifestVerifier check for the GateService versions, given its key. */
fun releaseFor(jar: Path, keyId: String = "test-key") = ModuleTarget(
    schemaVersion = 1, moduleId = "jelly-premium", entrypoint = CLIENT_ENTRYPOINT, version = "1.2.0",
    minecraftVersion = "1.21.11", minimumLoaderVersion = "0.3.0", fabricLoaderRange = ">=0.19.0, <0.20",
    fabricApiRange = ">=0.141.0", sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar))),
    length = Files.size(jar), releaseCounter = 7, signingKeyId = keyId, objectId = "releases/jelly-client.jar",
    issuedAt = Instant.now().minusSeconds(60).toString(), expiresAt = Instant.now().plusSeconds(3600).toString(),
    downloadUrl = "https://artifacts.modhost.example/releases/jelly-client.jar",
)

fun envelope(target: ModuleTarget, keys: KeyPair, keyId: String = "test-key"): String {
    val payload = Gson().toJson(target).toByteArray()
    val signature = Signature.getInstance("Ed25519").run { initSign(keys.private); update(payload); sign() }
    val encoder = Base64.getUrlEncoder().withoutPadding()
    return Gson().toJson(SignedManifestEnvelope(encoder.encodeToString(payload), listOf(ManifestSignature(keyId, encoder.encodeToString(signature)))))
}
