// Stand-in for the servers that can't be had here: the client-config server and the engagement
// SDK's backend, as one small HTTP server on 127.0.0.1. It answers the config request with the
// app id padded on both ends by encryptionLength characters, answers the in-app meta request with
// the campaigns in campaignsFile (a JSON array), and keeps every request it receives. start()
// points the app's settings (app.config.url, inapp.backend.url) at it.
package stubserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val appId: String, private val campaignsFile: File?, private val encryptionLength: Int = 25) {

    /** What was received: path, then body. */
    val received = CopyOnWriteArrayList<Pair<String, String>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    fun start(): StubServer {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            received.add(path to exchange.requestBody.readBytes().decodeToString())
            val answer = when (path) {
                "/metadata/clientconfig" -> configAnswer()
                "/v1/inapp/meta" -> JSONObject().put("campaigns", JSONArray(campaignsFile?.readText() ?: "[]"))
                else -> JSONObject()
            }.toString().toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        System.setProperty("app.config.url", "$url/metadata/clientconfig?name=app_configuration")
        System.setProperty("inapp.backend.url", url)
        return this
    }

    fun stop() = server.stop(0)

    private fun configAnswer(): JSONObject {
        val padding = "x".repeat(encryptionLength)
        val pb = if (appId.isEmpty()) "" else padding + appId + padding
        val value = JSONObject().put("pb", pb).put("encryptionLength", encryptionLength)
        val extendedAttribute = JSONObject().put("name", "extendedAttribute").put("value", value)
        val feature = JSONObject().put("domainValues", JSONArray().put(extendedAttribute))
        return JSONObject().put("features", JSONArray().put(feature))
    }
}
