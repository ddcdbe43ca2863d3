package com.qualario.loader.security

import java.security.PublicKey

/**
 * Ed25519 manifest keys by key ID.
 */
class PinnedKeyRing(private val keys: Map<String, PublicKey>) {
    fun find(keyId: String?): PublicKey? = keys[keyId]

    companion object {
        /**
         * Holds only the vendor's pinned keys. This source does not carry them, so it holds none.
         */
        fun production(): PinnedKeyRing = PinnedKeyRing(emptyMap())
    }
}
