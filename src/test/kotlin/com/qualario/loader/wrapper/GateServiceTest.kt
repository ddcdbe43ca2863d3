package com.qualario.loader.wrapper

import com.google.gson.JsonParser
import com.qualario.loader.clientJar
import com.qualario.loader.security.ManifestVerificationException
import com.qualario.stubs.JellyServiceStandIn
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GateServiceTest {
    @Test
    fun `the gate signs in once, keeps the session, and stops at the subscription and the manifest`(@TempDir dir: Path) {
        val artifacts = Files.createDirectories(dir.resolve("artifacts"))
        clientJar(artifacts.resolve("jelly-client.jar"))
        JellyServiceStandIn(0, artifacts).use { service ->
            val signIns = mutableListOf<String>()
            val listener = object : GateListener {
                override fun status(title: String, detail: String) = Unit
                // Approves the code as the user does, by opening the sign-in page.
                override fun signIn(code: String, verificationUri: URI, verificationUriComplete: URI) {
                    signIns += code
                    HttpClient.newHttpClient().send(HttpRequest.newBuilder(verificationUriComplete).build(), HttpResponse.BodyHandlers.discarding())
                }
            }
            val config = dir.resolve("config")
            val gate = GateService(config, listener, URI("https://api.gate-service.example:${service.port}"))
            fun refusal() = assertThrows<Exception> { gate.prepare() }

            assertEquals("An active Jelly subscription is required", refusal().message)
            assertEquals(1, signIns.size)
            val session = config.resolve("session.json")
            val refreshToken = JsonParser.parseString(Files.readString(session)).asJsonObject.get("refreshToken").asString

            assertEquals("An active Jelly subscription is required", refusal().message)
            assertEquals(1, signIns.size)
            assertFalse(refreshToken == JsonParser.parseString(Files.readString(session)).asJsonObject.get("refreshToken").asString)

            service.entitlementStatus = "active"
            val manifest = refusal()
            assertEquals(ManifestVerificationException::class.java, manifest.javaClass)
            assertEquals("Manifest signing key is unknown", manifest.message)
            assertFalse(Files.exists(config.resolve("release-floor.json")))
        }
    }
}
