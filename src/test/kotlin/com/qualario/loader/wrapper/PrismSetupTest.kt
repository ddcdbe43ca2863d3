package com.qualario.loader.wrapper

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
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
}
