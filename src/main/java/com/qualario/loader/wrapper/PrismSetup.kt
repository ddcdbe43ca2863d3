/*
 * Finds Prism Launcher instances under APPDATA and rewires one so that Prism starts the game
 * through this loader jar. Discovery reads each instance.cfg for a display name. Install copies
 * the jar into the instance, points WrapperCommand at it, keeps a backup of the first original
 * config, and swaps in the new file through a temporary copy. Once the config is written, install
 * moves old loader jars out of the mods folder and copies session files to a per-user folder.
 */
package com.qualario.loader.wrapper

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object PrismSetup {
    fun discoverInstances(): List<PrismInstance> {
        // When APPDATA is unset, discovery returns an empty list instead of guessing a location.
        val appData = System.getenv("APPDATA")?.let(Path::of) ?: return emptyList()
        val root = appData.resolve("PrismLauncher").resolve("instances")
        return discoverInstances(root)
    }

    internal fun discoverInstances(root: Path): List<PrismInstance> {
        if (!Files.isDirectory(root)) {
            return emptyList()
        }

        // use closes the directory stream; only subdirectories holding a regular instance.cfg
        // count, sorted by name ignoring case.
        return Files.list(root).use { entries ->
            entries.filter { Files.isDirectory(it) }
                .toList()
                .mapNotNull { directory ->
                    val config = directory.resolve("instance.cfg")
                    if (!Files.isRegularFile(config)) {
                        return@mapNotNull null
                    }
                    val lines = Files.readAllLines(config)
                    // A missing or blank name key falls back to the folder name, so a folder
                    // Survival with "name=" shows as Survival.
                    val name = readValue(lines, "name").orEmpty().ifBlank { directory.fileName.toString() }
                    PrismInstance(directory, name)
                }
                .sortedBy { it.name.lowercase() }
        }
    }

    fun install(instance: PrismInstance, sourceLoader: Path): SetupResult {
        val config = instance.directory.resolve("instance.cfg")
        require(Files.isRegularFile(config)) { "This Prism instance no longer exists" }

        val supportDirectory = instance.directory.resolve("jelly-loader")
        Files.createDirectories(supportDirectory)
        val stableLoader = supportDirectory.resolve("jelly-loader.jar")
        val sourcePath = sourceLoader.toAbsolutePath().normalize()
        // When the jar already runs from jelly-loader/jelly-loader.jar, the copy is skipped so the
        // file is not copied onto itself.
        if (sourcePath != stableLoader.toAbsolutePath().normalize()) {
            Files.copy(sourcePath, stableLoader, StandardCopyOption.REPLACE_EXISTING)
        }

        val lines = Files.readAllLines(config, StandardCharsets.UTF_8).toMutableList()
        // A non-blank JavaPath set on the instance wins; otherwise the JVM running this code is
        // used, with javaw.exe on Windows.
        val javaPath = readValue(lines, "JavaPath")
            ?.takeIf(String::isNotBlank)
            ?: Path.of(System.getProperty("java.home"), "bin", if (isWindows()) "javaw.exe" else "java").toString()

        // Separators are switched before quoting, so the quote escapes stay intact, e.g.
        // C:\Java\bin\javaw.exe becomes C:/Java/bin/javaw.exe.
        val wrapperCommand = "${quote(javaPath.replace('\\', '/'))} -jar " +
            "${quote(stableLoader.toAbsolutePath().toString().replace('\\', '/'))} --wrapper"

        setValue(lines, "OverrideCommands", "true")
        // The command contains quotes, so it is stored as a quoted, escaped INI string.
        setValue(lines, "WrapperCommand", encodeIniString(wrapperCommand))

        val backup = supportDirectory.resolve("instance.cfg.before-jelly")
        // Only the first install saves a backup, so later runs keep the config as it was before
        // any change.
        if (!Files.exists(backup)) {
            Files.copy(config, backup)
        }
        // The temporary file sits beside instance.cfg so that the move stays on one file system.
        val temporary = config.resolveSibling("instance.cfg.jelly.tmp")
        Files.write(temporary, lines, StandardCharsets.UTF_8)
        // Fall back to a plain replace where the file system can't move atomically.
        try {
            Files.move(
                temporary,
                config,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: Exception) {
            Files.move(temporary, config, StandardCopyOption.REPLACE_EXISTING)
        }

        // Mods and session files are handled only after the new config is in place, so a failure
        // here leaves the config already changed.
        val moved = moveLegacyMods(instance, supportDirectory)
        migrateLegacySession(instance)
        return SetupResult(stableLoader, moved)
    }

    private fun migrateLegacySession(instance: PrismInstance) {
        // Each file is copied only when it is missing at the destination, so an existing file
        // under QualaRio/loader is never overwritten.
        val appData = System.getenv("APPDATA")?.let(Path::of) ?: return
        val oldConfig = instance.directory.resolve("minecraft").resolve("config").resolve("jelly-loader")
        val newConfig = appData.resolve("QualaRio").resolve("loader")
        listOf("session.json", "release-floor.json").forEach { fileName ->
            val source = oldConfig.resolve(fileName)
            val destination = newConfig.resolve(fileName)
            if (Files.isRegularFile(source) && !Files.exists(destination)) {
                Files.createDirectories(newConfig)
                Files.copy(source, destination)
            }
        }
    }

    private fun moveLegacyMods(instance: PrismInstance, supportDirectory: Path): List<Path> {
        val mods = instance.directory.resolve("minecraft").resolve("mods")
        if (!Files.isDirectory(mods)) {
            return emptyList()
        }

        val legacyMods = Files.list(mods).use { entries ->
            entries.filter { Files.isRegularFile(it) }
                .filter { isLegacyMod(it) }
                .toList()
        }
        if (legacyMods.isEmpty()) {
            return emptyList()
        }

        // Each run that finds legacy jars gets its own folder, named by local time to the second.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val backup = supportDirectory.resolve("legacy-mods-backup").resolve(stamp)
        Files.createDirectories(backup)
        return legacyMods.map { source ->
            var destination = backup.resolve(source.fileName)
            var index = 1
            // Name clashes get a counter prefix: if foo.jar is taken, 1-foo.jar is tried, then
            // 2-foo.jar.
            while (Files.exists(destination)) {
                destination = backup.resolve("$index-${source.fileName}")
                index += 1
            }
            Files.move(source, destination)
            destination
        }
    }

    internal fun setValue(lines: MutableList<String>, key: String, value: String) {
        // Keys match exactly and case-sensitively; lines without '=' give an empty key and never
        // match.
        val indices = lines.indices.filter { lines[it].substringBefore('=', "") == key }
        if (indices.isEmpty()) {
            lines.add("$key=$value")
            return
        }
        lines[indices.first()] = "$key=$value"
        indices.drop(1).asReversed().forEach(lines::removeAt)
    }

    /**
     * Returns everything after the first '=' of the first matching line, so "a=b=c" gives "b=c";
     * null when the key is absent.
     */
    internal fun readValue(lines: List<String>, key: String): String? = lines
        .firstOrNull { it.substringBefore('=', "") == key }
        ?.substringAfter('=', "")

    private fun quote(value: String): String = "\"" + value.replace("\"", "\\\"") + "\""

    private fun encodeIniString(value: String): String {
        // Backslashes are doubled before quotes are escaped, so the backslash added before each
        // quote is not doubled again: a"b becomes "a\"b".
        val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
        return "\"$escaped\""
    }

    private fun isWindows(): Boolean = System.getProperty("os.name", "").startsWith("Windows", ignoreCase = true)

    private fun isLegacyMod(path: Path): Boolean {
        val name = path.fileName.toString().lowercase()
        // && binds tighter than ||, so any lower-cased jelly-loader*.jar matches, plus
        // jelly-client-managed.jar.
        return name.startsWith("jelly-loader") && name.endsWith(".jar") || name == "jelly-client-managed.jar"
    }
}
