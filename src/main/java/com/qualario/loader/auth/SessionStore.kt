package com.qualario.loader.auth

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Keeps the device identity and its tokens in a JSON file (session.json).
 */
class SessionStore(private val path: Path) {
    // A missing file creates and saves a new device identity.
    fun identityOrCreate(): Pair<DeviceIdentity, StoredSession> {
        if (Files.isRegularFile(path)) {
            val session = GSON.fromJson(Files.readString(path), StoredSession::class.java)
            return DeviceIdentity.restore(UUID.fromString(session.deviceId), session.privateKey, session.publicKey) to session
        }
        val identity = DeviceIdentity.create()
        val session = StoredSession(identity.deviceId.toString(), identity.encodedPrivateKey(), identity.publicKeySpki)
        save(session)
        return identity to session
    }

    fun save(session: StoredSession) {
        Files.createDirectories(path.toAbsolutePath().parent)
        Files.writeString(path, GSON.toJson(session))
    }

    companion object {
        private val GSON = Gson()
    }
}
