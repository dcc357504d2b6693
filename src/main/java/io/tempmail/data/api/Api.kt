/*
 * Retrofit call posting a device registration as the request body to register.
 */
package io.tempmail.data.api

import io.tempmail.data.model.request.RegisterDeviceModelOut
import retrofit2.http.Body
import retrofit2.http.POST

interface Api {
    @POST("register")
    suspend fun registerDevice(@Body device: RegisterDeviceModelOut)
}
