/*
 * Sends JSON requests to the SDK's server. The URL builder is region-aware or static depending on
 * AppSession.useRegion, read at each call. track runs request on the async pool and drops the
 * answer. request blocks, so it has to run off the main thread.
 */
package app.core

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

interface UrlProvider {
    fun buildUrl(path: String): String
    fun setRegion(region: String)
}

/**
 * Posts JSON to the SDK's own server, off the main thread.
 */
class Tracker {
    private val regionDomain by lazy { RegionDomain("api", AppSession.apiUrl, null) }
    private val staticDomain by lazy { StaticRegionDomain(AppSession.apiUrl, null) }

    val urls: UrlProvider get() = if (AppSession.useRegion.value) regionDomain else staticDomain

    fun send(name: String, params: Map<String, Any?>) = track("/flowsdk/$name", params)

    fun track(path: String, params: Map<String, Any?>) = MainThreadDispatcher.runAsync { request(path, params) }

    /**
     * Blocking: posts the app's ids with params and returns the server's JSON answer.
     */
    fun request(path: String, params: Map<String, Any?>): JSONObject {
        val body = JSONObject(mapOf("app_id" to AppSession.appInfo().appId(), "device_id" to DeviceIds.deviceId(),
            "uid" to AppSession.user().getUid(), "ab_id" to AppConfig.abId) + params)
        val conn = URL(urls.buildUrl(path)).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // An error status (400 and up) makes inputStream throw, so the failure reaches the caller.
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }
}
