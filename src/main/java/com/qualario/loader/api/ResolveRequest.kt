package com.qualario.loader.api

data class ResolveRequest(
    val channel: String,
    val launcherVersion: String,
    val minecraftVersion: String,
    val fabricLoaderVersion: String,
    val fabricApiVersion: String,
)
