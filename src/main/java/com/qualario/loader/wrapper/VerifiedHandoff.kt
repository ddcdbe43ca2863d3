/*
 * Bundles a client path with its SHA-256 string and release counter.
 */
package com.qualario.loader.wrapper

import java.nio.file.Path

data class VerifiedHandoff(val clientPath: Path, val sha256: String, val releaseCounter: Long)
