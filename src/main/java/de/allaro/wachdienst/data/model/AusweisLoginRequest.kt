/*
 * Login payload: only `deviceId` may be null, and `platform` defaults to "android".
 */
package de.allaro.wachdienst.data.model

data class AusweisLoginRequest(
    val kennung: String,
    val deviceName: String,
    val deviceId: String? = null,
    val platform: String = "android",
)
