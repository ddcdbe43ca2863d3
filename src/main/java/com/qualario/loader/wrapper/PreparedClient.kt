/*
 * Groups a launch directory with a client path and its module target.
 */
package com.qualario.loader.wrapper

import com.qualario.loader.security.ModuleTarget
import java.nio.file.Path

data class PreparedClient(
    val launchDirectory: Path,
    val clientPath: Path,
    val target: ModuleTarget,
)
