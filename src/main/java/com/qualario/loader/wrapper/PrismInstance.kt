/*
 * Pairs an instance directory with its name; toString returns only the name.
 */
package com.qualario.loader.wrapper

import java.nio.file.Path

data class PrismInstance(
    val directory: Path,
    val name: String,
) {
    override fun toString(): String = name
}
