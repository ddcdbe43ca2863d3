/*
 * Runs the gated launch sequence that signs a user in, checks their subscription and fetches a
 * verified client release into a temporary directory. prepare restores or creates a stored
 * identity and session, then either refreshes the saved refresh token or runs a device-code
 * sign-in shown through GateListener. With a valid access token it checks the entitlement status,
 * resolves a release for the fixed version constants, verifies the signed manifest against pinned
 * keys and a persisted release floor, and downloads the artifact. The session and release-floor
 * files under configDirectory carry state between launches, and one HttpClient serves every
 * request.
 */
package com.qualario.loader.wrapper

import com.qualario.loader.JellyLoaderClient
import com.qualario.loader.api.JellyApiClient
import com.qualario.loader.api.ResolveRequest
import com.qualario.loader.api.TokenResponse
import com.qualario.loader.auth.DeviceFlowPoller
import com.qualario.loader.auth.SessionStore
import com.qualario.loader.auth.StoredSession
import com.qualario.loader.security.ArtifactDownloader
import com.qualario.loader.security.ManifestVerifier
import com.qualario.loader.security.PinnedKeyRing
import com.qualario.loader.security.RollbackFloorStore
import java.net.URI
import java.net.http.HttpClient
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Comparator

class GateService(
    private val configDirectory: Path,
    private val listener: GateListener,
    private val apiBaseUri: URI = URI.create("https://api.gate-service.example"),
) {
    /**
     * Redirect.NEVER hands any redirect response back to the caller instead of following it to
     * another location.
     */
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()
    private val sessionStore = SessionStore(configDirectory.resolve("session.json"))
    private val floorStore = RollbackFloorStore(configDirectory.resolve("release-floor.json"))

    fun prepare(): PreparedClient {
        listener.status("Checking access", "Verifying your Jelly account for this launch…")
        // The pair's first element is passed to both JellyApiClient and ArtifactDownloader; the
        // second is the stored session.
        val identity = sessionStore.identityOrCreate()
        val client = JellyApiClient(apiBaseUri, httpClient, identity.first)
        var session: StoredSession = identity.second

        // A refresh is tried only when a refresh token is stored; a null result from refreshOrNull
        // leads into device sign-in.
        val refreshed = session.refreshToken?.let { refreshToken -> refreshOrNull(client, refreshToken) }
        val tokens = refreshed ?: run {
            val authorization = client.beginDeviceAuthorization()
            listener.signIn(
                code = authorization.userCode,
                verificationUri = URI.create(authorization.verificationUri),
                verificationUriComplete = URI.create(authorization.verificationUriComplete),
            )
            val completedAuthorization = DeviceFlowPoller(client).poll(authorization)
            val access = completedAuthorization.takeIf { it.successful }?.accessToken
            val refresh = completedAuthorization.refreshToken
            require(access != null && refresh != null) { "Sign-in did not return a usable Jelly session" }
            client.registerDevice(access, defaultDeviceName())
            // The new refresh token is saved before the refresh call, so it stays stored even if
            // that call throws.
            session = session.copy(refreshToken = refresh)
            sessionStore.save(session)
            client.refresh(refresh)
        }
        // Both paths must end here with a successful response carrying both tokens, and the
        // rotated refresh token replaces the stored one.
        require(tokens.successful && tokens.accessToken != null && tokens.refreshToken != null) { "Jelly session verification failed" }
        session = session.copy(refreshToken = tokens.refreshToken)
        sessionStore.save(session)

        listener.status("Checking subscription", "Confirming that this account has active access…")
        val entitlement = client.entitlement(tokens.accessToken)
        // Only "active" and "grace" pass; "expired" or "revoked" get their own messages, and any
        // other status gets the generic one.
        if (entitlement.status != "active" && entitlement.status != "grace") {
            throw IllegalArgumentException(
                when (entitlement.status) {
                    "expired" -> "Your Jelly subscription has expired"
                    "revoked" -> "This Jelly account is disabled"
                    else -> "An active Jelly subscription is required"
                },
            )
        }

        listener.status("Preparing Jelly", "Finding the latest compatible client release…")
        val resolved = client.resolve(
            tokens.accessToken,
            ResolveRequest(
                channel = "jelly-premium",
                launcherVersion = JellyLoaderClient.LOADER_VERSION,
                minecraftVersion = MINECRAFT_VERSION,
                fabricLoaderVersion = FABRIC_LOADER_VERSION,
                fabricApiVersion = FABRIC_API_VERSION,
            ),
        )
        val target = ManifestVerifier(PinnedKeyRing.production()).verify(
            envelopeJson = resolved.signedManifest,
            persistedReleaseFloor = floorStore.read(),
            minecraftVersion = MINECRAFT_VERSION,
            loaderVersion = JellyLoaderClient.LOADER_VERSION,
            fabricLoaderVersion = FABRIC_LOADER_VERSION,
            fabricApiVersion = FABRIC_API_VERSION,
        )

        // On success the directory passes to PreparedClient; on any failure it is deleted before
        // the error is rethrown.
        val directory = Files.createTempDirectory("jelly-client-launch-")
        try {
            listener.status("Downloading Jelly", "Loading the signed client into temporary storage…")
            val artifact = ArtifactDownloader(httpClient, identity.first).downloadAndVerify(
                uri = URI.create(target.downloadUrl),
                accessToken = tokens.accessToken,
                target = target,
                temporaryDirectory = directory,
            )
            // The floor advances only after the download and verification succeed, so a failed
            // download leaves it unchanged.
            floorStore.advance(target.releaseCounter)
            // The access token and its expiry are cleared before this final save, leaving only the
            // refresh token persisted.
            sessionStore.save(session.copy(accessToken = null, accessTokenExpiresAt = null))
            return PreparedClient(directory, artifact, target)
        } catch (failure: Throwable) {
            deleteTree(directory)
            throw failure
        }
    }

    // Any failure or unsuccessful response falls back to a fresh device sign-in.
    private fun refreshOrNull(api: JellyApiClient, refreshToken: String): TokenResponse? =
        runCatching { api.refresh(refreshToken) }
            .getOrNull()
            ?.takeIf { it.successful }

    /**
     * With os.name "Linux" this gives "Linux Jelly"; without the property it gives "Computer
     * Jelly".
     */
    private fun defaultDeviceName(): String = "${System.getProperty("os.name", "Computer")} Jelly"

    companion object {
        const val MINECRAFT_VERSION = "1.21.11"
        const val FABRIC_LOADER_VERSION = "0.19.3"
        const val FABRIC_API_VERSION = "0.141.6+1.21.11"

        /**
         * Sorting in reverse order puts children before their parents, so each directory is empty
         * by the time it is deleted; individual failures are ignored.
         */
        fun deleteTree(root: Path) {
            if (!Files.exists(root)) return
            Files.walk(root).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach { path ->
                    runCatching { Files.deleteIfExists(path) }
                }
            }
        }
    }
}
