/*
 * Runs the shared coordinator's launch check at client startup and offers a static gate that
 * throws unless it passed.
 */
package com.qualario.loader

import net.fabricmc.api.ClientModInitializer
import org.slf4j.LoggerFactory

class JellyLoaderClient : ClientModInitializer {
    override fun onInitializeClient() {
        coordinator.initialize()
    }

    companion object {
        const val LOADER_VERSION: String = "0.3.0"

        val logger = LoggerFactory.getLogger("Jelly Loader")

        val coordinator: LoaderCoordinator = LoaderCoordinator.createDefault()

        @JvmStatic
        fun requireActive() {
            // Runs the check if it is still pending, so calls made before the client hook also
            // work.
            coordinator.initialize()
            coordinator.requireActive()
        }
    }
}
