/*
 * Callbacks that report launch progress and show device sign-in codes.
 */
package com.qualario.loader.wrapper

import java.net.URI

interface GateListener {
    fun status(title: String, detail: String)
    fun signIn(code: String, verificationUri: URI, verificationUriComplete: URI)
}
