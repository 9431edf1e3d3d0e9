// Stand-in for the SDK's own server (a game's server, not rebuilt): HTTPS on localhost that keeps
// every JSON body it is sent, by path, and answers from what it keeps.
package server

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object SdkServer {
    /** Every request body received, with its path. */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    /** Answers by path; a path without one answers {"code":1}. */
    val routes = mutableMapOf<String, (JSONObject) -> JSONObject>(
        "/social/count" to ::inviteCount,
        "/social/reward" to ::inviteReward,
    )

    private var server: HttpsServer? = null

    fun start(port: Int = 18443, keyStore: File = File("stubs/server/localhost.p12"), password: String = "changeit") {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("localhost", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                val body = JSONObject(exchange.requestBody.bufferedReader().readText().ifEmpty { "{}" })
                received.add(path to body)
                val answer = (synchronized(routes) { routes[path] }?.invoke(body) ?: JSONObject().put("code", 1)).toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
