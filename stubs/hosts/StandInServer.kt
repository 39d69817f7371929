/*
 * Stand-in for the outside hosts the app calls: the licence server (/mobile/login and
 * /mobile/ping, which refuse every key), the update feed (android_version.json) and the model
 * downloads (placeholder files under models/). It serves them from this folder on loopback.
 * Start: java ... hosts.StandInServerKt [port]; the app's settings then point at it.
 */
package hosts

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

fun startStandIn(port: Int, dir: File = File("stubs/hosts")): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { ex ->
        val path = ex.requestURI.path
        val name = path.substringAfterLast('/')
        val file = File(dir, if (path.startsWith("/models/")) "models/$name" else name)
        val (code, body) = when {
            path.endsWith("/mobile/login") || path.endsWith("/mobile/ping") ->
                403 to """{"ok":false,"error":"Key not accepted (stand-in licence server)"}""".toByteArray()
            (path == "/android_version.json" || path.startsWith("/models/")) && file.isFile ->
                200 to file.readBytes()
            else -> 404 to "not found".toByteArray()
        }
        ex.requestBody.readBytes()
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    server.start()
    return server
}

/** The settings that point the app at a stand-in on this port. */
fun standInSettings(port: Int) = mapOf(
    "autometa.licence" to "http://127.0.0.1:$port/remix",
    "autometa.updates" to "http://127.0.0.1:$port/android_version.json",
    "autometa.models" to "http://127.0.0.1:$port/models/",
    "autometa.vad" to "http://127.0.0.1:$port/models/silero_vad.onnx",
)

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8765
    startStandIn(port)
    println("stand-in hosts on http://127.0.0.1:$port; settings: " +
        standInSettings(port).entries.joinToString(" ") { "-D${it.key}=${it.value}" })
}
