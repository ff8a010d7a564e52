package `in`.dando.app

import android.os.Handler
import android.os.Looper
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
    private val main = Handler(Looper.getMainLooper())
    // A setting (system property dando.api) points runs and tests at another server.
    private val BASE get() = System.getProperty("dando.api") ?: "https://api.service.example"

    /** Calls `BASE + path` with an optional JSON body and an optional Bearer
     * token, and delivers (httpStatus, responseBody) on the MAIN thread. On a
     * failure it delivers the exception message (or "Network error") as the body;
     * the status stays -1 unless the failure came after the response code was read. */
    fun request(method: String, path: String, body: JSONObject? = null, token: String? = null, cb: (Int, String) -> Unit) {
        Thread {
            var code = -1; var text = ""
            try {
                val conn = URL(BASE + path).openConnection() as HttpURLConnection
                // HttpURLConnection rejects "PATCH" as a request method, so it goes out as POST
                // with an override header, and the server must honour that header.
                if (method == "PATCH") {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
                } else conn.requestMethod = method
                conn.connectTimeout = 10_000; conn.readTimeout = 10_000
                conn.setRequestProperty("Content-Type", "application/json")
                if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                code = conn.responseCode
                // For 4xx and 5xx, inputStream throws, so the error body is read from errorStream
                // instead.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                conn.disconnect()
            } catch (e: Exception) {
                text = e.message ?: "Network error"
            }
            // Failures are also delivered here, so callers always get exactly one callback.
            main.post { cb(code, text) }
        }.start()
    }
}
