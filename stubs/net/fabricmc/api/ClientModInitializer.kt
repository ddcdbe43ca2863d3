// Stand-in for Fabric Loader's client entrypoint type (Fabric is not served from Maven Central).
// Compiled for the build and tests only; kept out of the shipped jar, where the game provides it.
package net.fabricmc.api

interface ClientModInitializer {
    fun onInitializeClient()
}
