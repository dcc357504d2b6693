/*
 * Body describing this device and its messaging token, with OS name, SDK level and app version
 * filled in by default.
 */
package io.tempmail.data.model.request

import android.os.Build

data class RegisterDeviceModelOut(
    val device_id: String,
    val fcm_token: String,
    val os: String = "Android",
    val os_version: String = Build.VERSION.SDK_INT.toString(),
    val app_version: String = "3.8-GS"
)
