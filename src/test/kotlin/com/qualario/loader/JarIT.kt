package com.qualario.loader

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Runs the packaged jar the way Prism and the user do. */
class JarIT {
    private fun run(vararg args: String, appData: Path? = null): List<String> {
        val process = ProcessBuilder(listOf("java", "-jar", "target/jelly-loader.jar") + args).redirectErrorStream(true)
        appData?.let { process.environment()["APPDATA"] = it.toString() }
        val started = process.start()
        val output = started.inputStream.bufferedReader().readLines()
        assertEquals(0, started.waitFor(), output.joinToString("\n"))
        return output
    }

    @Test
    fun `self-test prints the bootstrap marker`() {
        assertEquals(listOf("JELLY_LOADER_BOOTSTRAP_OK"), run("--self-test"))
    }

    @Test
    fun `install-prism wires the instance to the wrapper`(@TempDir dir: Path) {
        val instance = dir.resolve("Pack")
        val mods = Files.createDirectories(instance.resolve("minecraft/mods"))
        Files.writeString(instance.resolve("instance.cfg"), "name=Pack\nJavaPath=/usr/bin/java\nOverrideCommands=false\n")
        Files.writeString(mods.resolve("jelly-loader-0.2.0.jar"), "old")
        Files.writeString(mods.resolve("sodium.jar"), "keep")
        val legacy = Files.createDirectories(instance.resolve("minecraft/config/jelly-loader"))
        Files.writeString(legacy.resolve("session.json"), "{}")

        val installed = instance.resolve("jelly-loader/jelly-loader.jar")
        assertEquals(listOf("JELLY_LOADER_INSTALLED=$installed", "JELLY_LEGACY_MODS_MOVED=1"), run("--install-prism", instance.toString(), appData = dir))
        assertEquals(Files.size(Path.of("target/jelly-loader.jar")), Files.size(installed))
        assertEquals(listOf("name=Pack", "JavaPath=/usr/bin/java", "OverrideCommands=true",
            "WrapperCommand=\"\\\"/usr/bin/java\\\" -jar \\\"$installed\\\" --wrapper\""), Files.readAllLines(instance.resolve("instance.cfg")))
        assertTrue(Files.readString(instance.resolve("jelly-loader/instance.cfg.before-jelly")).contains("OverrideCommands=false"))
        assertEquals(listOf("sodium.jar"), Files.list(mods).use { it.map { p -> p.fileName.toString() }.toList() })
        assertTrue(Files.exists(dir.resolve("QualaRio/loader/session.json")))
    }
}
