package de.allaro.wachdienst.data.model

/** Login-Request (deviceName Pflicht). */
data class LoginRequest(
    val email: String,
    val password: String,
    val deviceName: String,
    val deviceId: String? = null,
    val platform: String = "android"
)
