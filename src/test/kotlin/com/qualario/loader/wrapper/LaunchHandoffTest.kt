package com.qualario.loader.wrapper

import com.qualario.loader.clientJar
import com.qualario.loader.releaseFor
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class LaunchHandoffTest {
    @Test
    fun `a handoff verifies once, and not when changed or expired`(@TempDir dir: Path) {
        val jar = clientJar(dir.resolve("client.jar"))
        val target = releaseFor(jar)
        val handoff = LaunchHandoff.create(dir.resolve("launch"), jar, target)
        assertEquals(VerifiedHandoff(jar.toAbsolutePath().normalize(), target.sha256!!, 7), LaunchHandoff.verify(handoff.file, handoff.encodedSecret))

        assertEquals("Jelly launch handoff has expired", assertThrows<IllegalArgumentException> {
            LaunchHandoff.verify(handoff.file, handoff.encodedSecret, Instant.now().plusSeconds(301))
        }.message)
        Files.writeString(handoff.file, Files.readString(handoff.file).replace("releaseCounter=7", "releaseCounter=8"))
        assertEquals("Jelly launch handoff signature is invalid", assertThrows<IllegalArgumentException> {
            LaunchHandoff.verify(handoff.file, handoff.encodedSecret)
        }.message)
    }

    @Test
    fun `the child command gets the three properties after the executable, older copies dropped`(@TempDir dir: Path) {
        val jar = clientJar(dir.resolve("client.jar"))
        val prepared = PreparedClient(dir, jar, releaseFor(jar))
        val handoff = HandoffLaunch(dir.resolve("launch.handoff"), "secret")
        val command = WrapperMain.buildChildCommand(
            listOf("java", "-Xmx2G", "-Dfabric.addMods=old", "-Djelly.loader.handoffSecret=old", "Main"),
            dir.resolve("loader.jar"), prepared, handoff,
        )
        assertEquals(listOf(
            "java",
            "-Dfabric.addMods=${dir.resolve("loader.jar")}${java.io.File.pathSeparator}$jar",
            "-Djelly.loader.handoff=${handoff.file}",
            "-Djelly.loader.handoffSecret=secret",
            "-Xmx2G", "Main",
        ), command)
    }
}
