// Stand-in for Fabric Loader's loader API (Fabric is not served from Maven Central), with only
// the members this project calls. Compiled for the build and tests only; kept out of the shipped
// jar, where the game provides the real one. Like Fabric with -Dfabric.addMods, it knows the mod
// jars that property lists (path-separated), each by the id in its own fabric.mod.json.
package net.fabricmc.loader.api

import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Path
import java.util.Optional
import java.util.zip.ZipFile

class FabricLoader private constructor(private val mods: Map<String, ModContainer>) {
    fun getModContainer(id: String): Optional<ModContainer> = Optional.ofNullable(mods[id])

    companion object {
        // Read on each call, so a test may change the property between launches.
        @JvmStatic
        fun getInstance(): FabricLoader {
            val jars = System.getProperty("fabric.addMods").orEmpty()
                .split(File.pathSeparator).filter(String::isNotBlank).map { Path.of(it) }
            return FabricLoader(jars.mapNotNull { jar -> modId(jar)?.let { it to ModContainer(ModOrigin(listOf(jar))) } }.toMap())
        }

        private fun modId(jar: Path): String? {
            if (!jar.toFile().isFile) return null
            return ZipFile(jar.toFile()).use { zip ->
                val entry = zip.getEntry("fabric.mod.json") ?: return null
                zip.getInputStream(entry).reader().use { JsonParser.parseReader(it).asJsonObject.get("id")?.asString }
            }
        }
    }
}

class ModContainer(val origin: ModOrigin)

class ModOrigin(val paths: List<Path>)
