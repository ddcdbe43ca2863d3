/*
 * Checks a downloaded file against its signed ModuleTarget, first by byte size and then by a
 * streamed SHA-256 digest. Any mismatch throws ManifestVerificationException through reject, and
 * otherwise verify returns normally.
 */
package com.qualario.loader.security

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

object ArtifactVerifier {
    fun verify(path: Path, target: ModuleTarget) {
        // Size is compared first, so a file of the wrong length is rejected without being hashed.
        if (Files.size(path) != target.length) {
            reject("Artifact length does not match signed metadata")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The expected hex is lowercased because HexFormat.of() writes lowercase digits, so an
        // uppercase signed digest still matches.
        val expected = target.sha256.orEmpty().lowercase().toByteArray(StandardCharsets.US_ASCII)
        val actual = HexFormat.of().formatHex(digest.digest()).toByteArray(StandardCharsets.US_ASCII)
        if (!MessageDigest.isEqual(actual, expected)) {
            reject("Artifact SHA-256 does not match signed metadata")
        }
    }

    private fun reject(message: String): Nothing {
        throw ManifestVerificationException(message)
    }
}
