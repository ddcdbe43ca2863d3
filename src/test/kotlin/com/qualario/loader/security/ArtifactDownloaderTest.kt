package com.qualario.loader.security

import com.qualario.loader.auth.DeviceIdentity
import com.qualario.loader.clientJar
import com.qualario.loader.releaseFor
import com.qualario.stubs.JellyServiceStandIn
import java.net.URI
import java.net.http.HttpClient
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ArtifactDownloaderTest {
    @Test
    fun `only an allowlisted artifact that matches its signed hash is kept`(@TempDir dir: Path) {
        val artifacts = Files.createDirectories(dir.resolve("artifacts"))
        val jar = clientJar(artifacts.resolve("jelly-client.jar"))
        val target = releaseFor(jar)
        val downloader = ArtifactDownloader(HttpClient.newHttpClient(), DeviceIdentity.create())
        JellyServiceStandIn(0, artifacts).use { service ->
            val uri = URI("https://artifacts.modhost.example:${service.port}/artifacts/jelly-client.jar")
            val good = downloader.downloadAndVerify(uri, "token", target, dir.resolve("good"))
            assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(good))

            assertThrows<ManifestVerificationException> {
                downloader.downloadAndVerify(uri, "token", target.copy(sha256 = "0".repeat(64)), dir.resolve("bad"))
            }
            assertEquals(0, Files.list(dir.resolve("bad")).use { it.count() })

            val outside = URI("https://api.gate-service.example:${service.port}/artifacts/jelly-client.jar")
            assertThrows<IllegalArgumentException> { downloader.downloadAndVerify(outside, "token", target, dir.resolve("outside")) }
            assertFalse(Files.exists(dir.resolve("outside")))
        }
    }
}
