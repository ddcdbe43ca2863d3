// Stand-in for the Jelly service (device sign-in, subscription, release resolve) and its artifact
// host, which are not reachable here: one plain HTTPS server on this machine, written from the
// calls that JellyApiClient and ArtifactDownloader make. The code's host names reach it through
// stubs/hosts (-Djdk.net.hosts.file) and its certificate is trusted through stubs/jelly-service.p12
// (-Djavax.net.ssl.trustStore). Not part of the shipped jar.
// - Sign-in: a device code is approved when its verification_uri_complete page is opened.
// - Subscription: every check answers "none" (unpaid); only a test's own call sets entitlementStatus.
// - Resolve: describes jelly-client.jar from its artifact folder, signed with the stand-in's own
//   Ed25519 key, which is pinned nowhere, so the loader's verifier refuses it.
// - Artifacts: GET /artifacts/<name> serves the files in its artifact folder.
package com.qualario.stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.qualario.loader.api.DeviceCodeResponse
import com.qualario.loader.api.DeviceRecord
import com.qualario.loader.api.DeviceRegistrationRequest
import com.qualario.loader.api.EntitlementResponse
import com.qualario.loader.api.ResolveRequest
import com.qualario.loader.api.ResolveResponse
import com.qualario.loader.api.TokenResponse
import com.qualario.loader.security.ManifestSignature
import com.qualario.loader.security.ModuleTarget
import com.qualario.loader.security.SignedManifestEnvelope
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.time.Instant
import java.util.Base64
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class JellyServiceStandIn(
    port: Int,
    private val artifactDirectory: Path,
    keyStore: Path = Path.of("stubs", "jelly-service.p12"),
) : AutoCloseable {
    /** The status every subscription check answers; only a test's own call changes it. */
    @Volatile var entitlementStatus: String = "none"

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val signingKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val userCodes = ConcurrentHashMap<String, String>() // device code to user code
    private val approved = ConcurrentHashMap.newKeySet<String>() // approved user codes
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val devices = ConcurrentHashMap<String, DeviceRecord>()

    val port: Int get() = server.address.port

    init {
        val password = "jelly-stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(keyStore).use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
        server.createContext("/") { exchange ->
            exchange.use {
                runCatching { route(exchange) }.onFailure { answer(exchange, 500, mapOf("error" to "server_error")) }
            }
        }
        server.start()
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/v1/device/code" -> {
                val userCode = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ".random() }.joinToString("")
                val deviceCode = UUID.randomUUID().toString()
                userCodes[deviceCode] = userCode
                val page = "https://${exchange.requestHeaders.getFirst("Host")}/device"
                println("Sign-in code $userCode: open $page?user_code=$userCode to approve it")
                answer(exchange, 200, DeviceCodeResponse(deviceCode, userCode, page, "$page?user_code=$userCode", 600, 5))
            }
            path == "/device" -> {
                val userCode = exchange.requestURI.query.orEmpty().substringAfter("user_code=", "")
                val known = userCode in userCodes.values
                if (known) approved += userCode
                answer(exchange, if (known) 200 else 404, if (known) "Device approved. Return to the Jelly window." else "Unknown code")
            }
            path == "/v1/device/token" -> {
                val deviceCode = body(exchange).get("device_code")?.asString.orEmpty()
                val userCode = userCodes[deviceCode]
                when {
                    userCode == null -> answer(exchange, 400, mapOf("error" to "expired_token"))
                    userCode !in approved -> answer(exchange, 400, mapOf("error" to "authorization_pending"))
                    else -> {
                        userCodes.remove(deviceCode)
                        answer(exchange, 200, issueTokens())
                    }
                }
            }
            // Refresh tokens rotate: each one is good for a single exchange.
            path == "/v1/token" -> {
                val refreshToken = body(exchange).get("refresh_token")?.asString
                if (refreshToken != null && refreshTokens.remove(refreshToken)) answer(exchange, 200, issueTokens())
                else answer(exchange, 400, mapOf("error" to "invalid_grant"))
            }
            path.startsWith("/artifacts/") -> {
                val file = artifactDirectory.resolve(path.removePrefix("/artifacts/")).normalize()
                if (!file.startsWith(artifactDirectory.normalize()) || !Files.isRegularFile(file)) {
                    answer(exchange, 404, "Not found")
                } else {
                    exchange.sendResponseHeaders(200, Files.size(file))
                    Files.copy(file, exchange.responseBody)
                }
            }
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("DPoP ").orEmpty() !in accessTokens ->
                answer(exchange, 401, mapOf("error" to "invalid_token"))
            path == "/v1/devices" -> {
                val request = GSON.fromJson(body(exchange), DeviceRegistrationRequest::class.java)
                val now = Instant.now().toString()
                val record = DeviceRecord(request.deviceId, request.displayName, devices[request.deviceId]?.createdAt ?: now, now, false)
                devices[request.deviceId] = record
                answer(exchange, 200, record)
            }
            path == "/v1/entitlement" -> {
                val status = entitlementStatus
                answer(exchange, 200, EntitlementResponse(status, if (status == "none") "free" else "premium", emptyList(), null, false, null))
            }
            path == "/v1/releases/resolve" -> {
                val request = GSON.fromJson(body(exchange), ResolveRequest::class.java)
                val release = resolve(request, exchange.localAddress.port)
                if (release == null) answer(exchange, 404, mapOf("error" to "no_release"))
                else answer(exchange, 200, ResolveResponse(release))
            }
            else -> answer(exchange, 404, mapOf("error" to "not_found"))
        }
    }

    // Describes jelly-client.jar (size, SHA-256, client entrypoint) for the request's versions.
    private fun resolve(request: ResolveRequest, port: Int): String? {
        val jar = artifactDirectory.resolve("jelly-client.jar")
        if (!Files.isRegularFile(jar)) return null
        val entrypoint = ZipFile(jar.toFile()).use { zip ->
            zip.getEntry("fabric.mod.json")?.let { entry ->
                zip.getInputStream(entry).reader().use { JsonParser.parseReader(it) }
                    .asJsonObject.getAsJsonObject("entrypoints")?.getAsJsonArray("client")?.firstOrNull()?.asString
            }
        }
        val now = Instant.now()
        val target = ModuleTarget(
            schemaVersion = 1,
            moduleId = request.channel,
            entrypoint = entrypoint,
            version = "1.0.0",
            minecraftVersion = request.minecraftVersion,
            minimumLoaderVersion = request.launcherVersion,
            fabricLoaderRange = ">=${request.fabricLoaderVersion}",
            fabricApiRange = ">=${request.fabricApiVersion}",
            sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar))),
            length = Files.size(jar),
            releaseCounter = 1,
            signingKeyId = KEY_ID,
            objectId = "releases/jelly-client.jar",
            issuedAt = now.toString(),
            expiresAt = now.plusSeconds(3600).toString(),
            downloadUrl = URI("https", null, "artifacts.modhost.example", if (port == 443) -1 else port, "/artifacts/jelly-client.jar", null, null).toString(),
        )
        val payload = GSON.toJson(target).toByteArray()
        val signature = Signature.getInstance("Ed25519").run {
            initSign(signingKey.private)
            update(payload)
            Base64.getUrlEncoder().withoutPadding().encodeToString(sign())
        }
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(payload)
        return GSON.toJson(SignedManifestEnvelope(encoded, listOf(ManifestSignature(KEY_ID, signature))))
    }

    private fun issueTokens(): TokenResponse {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens += access
        refreshTokens += refresh
        return TokenResponse(access, "DPoP", 900, refresh, "launch offline_access", null, null)
    }

    private fun body(exchange: HttpExchange) =
        exchange.requestBody.reader().use { JsonParser.parseReader(it) }.asJsonObject

    private fun answer(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = (body as? String ?: GSON.toJson(body)).toByteArray()
        exchange.responseHeaders.set("Content-Type", if (body is String) "text/plain; charset=utf-8" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    companion object {
        const val KEY_ID = "jelly-service-stand-in"
        private val GSON = Gson()

        /** Arguments: port (443 for the loader's default base URI), artifact folder. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 443
            val folder = Path.of(args.getOrNull(1) ?: "target/stand-in-artifacts")
            Files.createDirectories(folder)
            JellyServiceStandIn(port, folder)
            println("Jelly service stand-in on https://api.gate-service.example:$port, artifacts from ${folder.toAbsolutePath()}")
        }
    }
}
