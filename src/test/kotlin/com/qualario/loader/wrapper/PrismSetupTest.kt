package com.qualario.loader.wrapper

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PrismSetupTest {
    @Test
    fun `the setup window lists instances by their configured name`(@TempDir root: Path) {
        fun instance(folder: String, config: String?) = Files.createDirectories(root.resolve(folder)).also { dir ->
            config?.let { Files.writeString(dir.resolve("instance.cfg"), it) }
        }
        instance("b", "name=Zeta Pack\n")
        instance("zz-unnamed", "JavaPath=java\nname=\n")
        instance("not-an-instance", null)
        assertEquals(listOf("Zeta Pack", "zz-unnamed"), PrismSetup.discoverInstances(root).map { it.name })
    }

    @Test
    fun `a quote in the instance path stays escaped in the wrapper command`(@TempDir root: Path) {
        val instance = Files.createDirectories(root.resolve("My \"Pack\""))
        Files.writeString(instance.resolve("instance.cfg"), "JavaPath=/usr/bin/java\n")
        PrismSetup.install(PrismInstance(instance, "Pack"), Files.writeString(root.resolve("loader.jar"), "jar"))
        val command = PrismSetup.readValue(Files.readAllLines(instance.resolve("instance.cfg")), "WrapperCommand")
        assertTrue(command!!.contains("""My \\\"Pack\\\"/jelly-loader/jelly-loader.jar\" --wrapper"""), command)
    }
}
