package com.qualario.loader.security

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path

/**
 * The highest release counter installed so far, kept in a JSON file; it is never lowered.
 */
class RollbackFloorStore(private val path: Path) {
    fun read(): Long {
        if (!Files.isRegularFile(path)) return 0
        return GSON.fromJson(Files.readString(path), Floor::class.java)?.releaseCounter ?: 0
    }

    fun advance(counter: Long) {
        if (counter <= read()) return
        Files.createDirectories(path.toAbsolutePath().parent)
        Files.writeString(path, GSON.toJson(Floor(counter)))
    }

    private data class Floor(val releaseCounter: Long)

    companion object {
        private val GSON = Gson()
    }
}
