// Stand-in for the upload server: keeps each request with the expected token as FOLDER/device/name.
package receiver

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

fun start(port: Int, folder: File, token: String): HttpsServer {
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
    server.createContext("/") { exchange ->
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val body = exchange.requestBody.readBytes()
        val ok = exchange.requestHeaders.getFirst("Authorization") == "Bearer $token"
        if (ok) File(folder, "${query["device"]}/${query["name"]}").apply { parentFile.mkdirs() }.writeBytes(body)
        val code = if (ok) 201 else 401
        println("${exchange.requestURI}: $code")
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }
    return server.apply { start() }
}

fun main(args: Array<String>) {
    start(args[0].toInt(), File(args[1]), args[2])
}
