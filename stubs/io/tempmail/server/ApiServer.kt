// Stand-in for the app's API server: keeps each device registered on /register by its device_id.
package io.tempmail.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class ApiServer(port: Int) {

    val devices = ConcurrentHashMap<String, JsonObject>()

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/register") { exchange ->
            val device = JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject
            devices[device["device_id"].asString] = device
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }

    fun stop() = server.stop(0)
}
