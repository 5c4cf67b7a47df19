// Stand-in for the wallpaper API server (backend.wallpaper.example), which can't be had here.
// A small HTTP server on 127.0.0.1 with only what WallpaperService calls: the six POST endpoints of
// buildApiUrl(), answering {code, message, data.url}, and the PNG images those URLs point at (GET).
package com.belnoro.wallpaper.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class WallpaperApiServer : AutoCloseable {

    private class Image(val name: String, val device: String, val png: ByteArray)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    // Portrait images for phones, landscape for tablets, one solid colour each.
    private val catalogue = listOf("phone" to Pair(180, 320), "tablet" to Pair(320, 180)).flatMap { (device, size) ->
        listOf(0x3366CC, 0x33AA55, 0xDD8833).mapIndexed { i, rgb -> Image("$device-$i", device, png(size.first, size.second, rgb)) }
    }

    // Downloads of each image, per day.
    private val downloads = ConcurrentHashMap<Pair<LocalDate, String>, Int>()

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                when {
                    path.startsWith("/api/photo/autoChange/") && it.requestMethod == "POST" -> answerApi(it, path.removePrefix("/api/photo/autoChange/"))
                    path.startsWith("/images/") && it.requestMethod == "GET" -> serveImage(it, path.removePrefix("/images/").removeSuffix(".png"))
                    else -> it.sendResponseHeaders(404, -1)
                }
            }
        }
        server.start()
    }

    private fun answerApi(exchange: HttpExchange, endpoint: String) {
        val kind = endpoint.substringBeforeLast('/')
        val images = catalogue.filter { it.device == endpoint.substringAfterLast('/') }
        if (kind !in listOf("random", "hot/today", "collect") || images.isEmpty()) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val image = when (kind) {
            "random" -> images.random()
            "hot/today" -> images.maxBy { downloads[LocalDate.now() to it.name] ?: 0 }
            // Every image of the catalogue counts as collected, but only for a signed-in user.
            else -> if (token.isEmpty()) null else images.random()
        }
        val json = if (image == null) {
            """{"code":401,"message":"请先登录","data":null}"""
        } else {
            """{"code":0,"message":"success","data":{"url":"$baseUrl/images/${image.name}.png"}}"""
        }
        send(exchange, "application/json; charset=utf-8", json.toByteArray(Charsets.UTF_8))
    }

    private fun serveImage(exchange: HttpExchange, name: String) {
        val image = catalogue.find { it.name == name }
        if (image == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        downloads.merge(LocalDate.now() to name, 1, Int::plus)
        send(exchange, "image/png", image.png)
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, width, height, IntArray(width * height) { rgb }, 0, width)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    override fun close() = server.stop(0)
}
