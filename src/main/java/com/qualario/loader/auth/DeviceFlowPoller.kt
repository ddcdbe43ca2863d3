/*
 * Polls the token endpoint for a device authorization grant until a token arrives, the server
 * returns an unexpected error, the code's lifetime runs out or the thread is interrupted, waiting
 * one interval before each request.
 */
package com.qualario.loader.auth

import com.qualario.loader.api.DeviceCodeResponse
import com.qualario.loader.api.JellyApiClient
import com.qualario.loader.api.TokenResponse
import java.time.Instant

class DeviceFlowPoller(private val api: JellyApiClient) {
    fun poll(code: DeviceCodeResponse): TokenResponse {
        val deadline = Instant.now().plusSeconds(code.expiresIn.toLong())
        // Polls are never closer than 5 seconds apart, and each slow_down adds 5 more seconds for
        // all later polls, giving intervals such as 5, 10, 15.
        var interval = maxOf(5L, code.interval.toLong())
        while (Instant.now().isBefore(deadline) && !Thread.currentThread().isInterrupted) {
            Thread.sleep(interval * 1000)
            val token = api.pollDeviceToken(code.deviceCode)
            if (token.successful) return token
            when (token.error) {
                "authorization_pending" -> Unit
                "slow_down" -> interval += 5
                else -> error("Device authorization ended: ${safeError(token.error)}")
            }
        }
        error("Device authorization expired or was canceled")
    }

    private fun safeError(value: String?): String {
        if (value == null) return "unknown_error"
        return value.replace(Regex("[^a-zA-Z0-9_.-]"), "_")
    }
}
