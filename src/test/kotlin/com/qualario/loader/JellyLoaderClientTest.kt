package com.qualario.loader

import com.qualario.loader.wrapper.LaunchHandoff
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class JellyLoaderClientTest {
    @TempDir lateinit var dir: Path

    // Sets the properties the wrapper passes to the child: the mods Fabric loads and the handoff.
    private fun launch(loadedClient: Path) {
        val authorized = clientJar(dir.resolve("client.jar"))
        val handoff = LaunchHandoff.create(dir.resolve("launch"), authorized, releaseFor(authorized))
        System.setProperty("fabric.addMods", "${dir.resolve("loader.jar")}${File.pathSeparator}$loadedClient")
        System.setProperty(LaunchHandoff.FILE_PROPERTY, handoff.file.toString())
        System.setProperty(LaunchHandoff.SECRET_PROPERTY, handoff.encodedSecret)
    }

    @AfterEach
    fun clear() {
        listOf("fabric.addMods", LaunchHandoff.FILE_PROPERTY, LaunchHandoff.SECRET_PROPERTY).forEach(System::clearProperty)
    }

    @Test
    fun `the client entrypoint activates the paid client for an authorized launch`() {
        launch(dir.resolve("client.jar"))
        JellyLoaderClient().onInitializeClient()
        JellyLoaderClient.requireActive()
        assertEquals(LoaderStatus.ACTIVE, JellyLoaderClient.coordinator.status())
    }

    @Test
    fun `without a handoff, or with another client jar loaded, the paid client is disabled`() {
        for (setUp in listOf({}, { launch(clientJar(Files.createDirectories(dir.resolve("other")).resolve("client.jar"))) })) {
            setUp()
            val coordinator = LoaderCoordinator.createDefault()
            coordinator.initialize()
            assertEquals(LoaderStatus.ERROR, coordinator.status())
            assertEquals("Jelly Client is disabled: Launch this instance through the Jelly access window",
                assertThrows<IllegalStateException> { coordinator.requireActive() }.message)
        }
    }
}
