/*
 * Holds the launch verification result as a status plus a message for the user. initialize runs
 * the handoff check once, while the status is STARTING, and moves it to ACTIVE or ERROR.
 * requireActive then throws unless the status is ACTIVE.
 */
package com.qualario.loader

import com.qualario.loader.wrapper.LaunchHandoff
import java.util.concurrent.atomic.AtomicReference
import net.fabricmc.loader.api.FabricLoader

class LoaderCoordinator private constructor() {
    private val state = AtomicReference(LoaderStatus.STARTING)

    @Volatile
    var userMessage: String = "Waiting for the Jelly access window"
        private set

    /**
     * Synchronized so that two concurrent first calls cannot both run the handoff check.
     */
    @Synchronized
    fun initialize() {
        // After one attempt, whether it succeeded or failed, later calls do nothing, so an ERROR
        // result is never retried.
        if (state.get() != LoaderStatus.STARTING) {
            return
        }

        try {
            LaunchHandoff.verifyFabricLaunch(FabricLoader.getInstance())
            state.set(LoaderStatus.ACTIVE)
            userMessage = "Jelly subscription verified for this launch"
            JellyLoaderClient.logger.info(userMessage)
        } catch (failure: Throwable) {
            state.set(LoaderStatus.ERROR)
            userMessage = "Launch this instance through the Jelly access window"
            JellyLoaderClient.logger.error("Jelly launch handoff could not be verified; paid features are disabled.", failure)
        }
    }

    fun status(): LoaderStatus = state.get()

    fun isActive(): Boolean {
        return status() == LoaderStatus.ACTIVE
    }

    fun requireActive() {
        check(isActive()) { "Jelly Client is disabled: $userMessage" }
    }

    companion object {
        fun createDefault(): LoaderCoordinator {
            return LoaderCoordinator()
        }
    }
}
