/*
 * Downloads a module JAR over HTTPS with a DPoP-bound access token, and returns a local path only
 * after the bytes match the signed ModuleTarget metadata. downloadAndVerify checks the URI against
 * ManifestVerifier.DOWNLOAD_HOSTS and streams the body into a temporary .part file, capped at the
 * signed length. It then passes the file to ArtifactVerifier for the length and SHA-256 checks,
 * and an atomic rename drops the .part suffix. Any failure deletes both the partial and the
 * renamed file and rethrows, so callers get a path only when every check has passed.
 */
package com.qualario.loader.security

import com.qualario.loader.auth.DeviceIdentity
import com.qualario.loader.auth.DpopProofFactory
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import kotlin.io.path.createDirectories

class ArtifactDownloader(
    private val client: HttpClient,
    private val identity: DeviceIdentity,
) {
    private val dpop = DpopProofFactory()

    fun downloadAndVerify(
        uri: URI,
        accessToken: String,
        target: ModuleTarget,
        temporaryDirectory: Path,
    ): Path {
        // A failing URI throws IllegalArgumentException before any file is created, and URIs that
        // carry user info such as user:pass@ are refused.
        require(
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host in ManifestVerifier.DOWNLOAD_HOSTS &&
                uri.userInfo == null
        ) { "Artifact URI is not allowlisted" }
        temporaryDirectory.createDirectories()
        val partial = Files.createTempFile(temporaryDirectory, "jelly-client-", ".jar.part")
        // A temp file jelly-client-123.jar.part gives jelly-client-123.jar in the same directory,
        // which keeps the later ATOMIC_MOVE within one file system.
        val complete = partial.resolveSibling(partial.fileName.toString().removeSuffix(".part"))
        try {
            val request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(90))
                .header("Accept", "application/java-archive")
                .header("Authorization", "DPoP $accessToken")
                .header("DPoP", dpop.create(identity, "GET", uri, accessToken))
                .GET()
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            if (response.statusCode() != 200) {
                response.body().close()
                throw IOException("Artifact service returned HTTP ${response.statusCode()}")
            }
            // If the header is missing, the value is -1 and this early check is skipped, but the
            // cap in the read loop still limits the body.
            val declared = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
            if (declared >= 0 && declared != target.length) {
                response.body().close()
                throw ManifestVerificationException(
                    "Artifact HTTP length does not match signed metadata"
                )
            }
            // Stream into the partial file, refusing anything beyond the signed length
            response.body().use { input ->
                Files.newOutputStream(partial).use { output ->
                    val buffer = ByteArray(65_536)
                    var written = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        written += read
                        // The check runs before writing, so with a 100000-byte target the second
                        // 65536-byte read (131072 total) throws before that chunk reaches the
                        // file.
                        if (written > target.length) {
                            throw ManifestVerificationException(
                                "Artifact exceeded signed byte length"
                            )
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            ArtifactVerifier.verify(partial, target)
            Files.move(partial, complete, StandardCopyOption.ATOMIC_MOVE)
            return complete
        } catch (failure: Throwable) {
            Files.deleteIfExists(partial)
            Files.deleteIfExists(complete)
            throw failure
        }
    }
}
