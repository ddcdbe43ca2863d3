/*
 * Holds a file path together with an encoded secret string.
 */
package com.qualario.loader.wrapper

import java.nio.file.Path

data class HandoffLaunch(val file: Path, val encodedSecret: String)
