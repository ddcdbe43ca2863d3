// Short host example that does Fabric Loader's part for the loader's client mod, since Fabric and
// Minecraft are not to be had here: it reads the client entrypoints from the loader's
// fabric.mod.json, creates each and calls onInitializeClient(), then calls
// JellyLoaderClient.requireActive() as the paid client would. Mods come from -Dfabric.addMods and
// the handoff from -Djelly.loader.handoff / -Djelly.loader.handoffSecret, as the wrapper passes
// them. Not part of the shipped jar.
package com.qualario.stubs

import com.google.gson.JsonParser
import com.qualario.loader.JellyLoaderClient
import net.fabricmc.api.ClientModInitializer

object FabricHostExample {
    @JvmStatic
    fun main(args: Array<String>) {
        val modJson = checkNotNull(FabricHostExample::class.java.getResourceAsStream("/fabric.mod.json")) { "fabric.mod.json is missing" }
            .reader().use { JsonParser.parseReader(it).asJsonObject }
        modJson.getAsJsonObject("entrypoints").getAsJsonArray("client").forEach { name ->
            (Class.forName(name.asString).getDeclaredConstructor().newInstance() as ClientModInitializer).onInitializeClient()
        }
        println("Jelly Loader status: ${JellyLoaderClient.coordinator.status()} (${JellyLoaderClient.coordinator.userMessage})")
        try {
            JellyLoaderClient.requireActive()
            println("Paid client enabled")
        } catch (refusal: IllegalStateException) {
            println(refusal.message)
        }
    }
}
