/*
 * Holds the installed loader jar path and the new locations of moved legacy mods.
 */
package com.qualario.loader.wrapper

import java.nio.file.Path

data class SetupResult(
    val stableLoader: Path,
    val movedMods: List<Path>,
)
