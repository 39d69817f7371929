/*
 * Licence keys are checked and remembered through a small JSON-over-HTTP protocol. login posts the
 * key to /mobile/login and, only when the reply has ok=true, stores the trimmed key and a display
 * name in the private "licence" preferences. loggedIn just checks that a key is stored, and ping
 * does nothing until one is. Every request goes through call, which adds the key, device id, model
 * and VERSION to the body. logout, or a ping reply marked revoked, clears all stored prefs.
 */
package online.belderio.autometa

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Licence key handling: login, logout and status pings to the licence server. */
object Licence {
    /**
     * This is read on each access, so setting the system property at run time redirects later
     * requests.
     */
    private val SERVER get() = System.getProperty("autometa.licence", "https://licence.example/remix")
    const val VERSION = "0.4.1"

    private fun prefs(c: Context) = c.getSharedPreferences("licence", Context.MODE_PRIVATE)
    fun key(c: Context): String = prefs(c).getString("key", "") ?: ""
    fun name(c: Context): String = prefs(c).getString("name", "") ?: ""
    fun loggedIn(c: Context): Boolean = key(c).isNotEmpty()

    fun logout(c: Context) { prefs(c).edit().clear().apply() }

    private fun deviceId(c: Context): String =
        Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    class Result(val ok: Boolean, val error: String = "", val name: String = "")

    /** Validate a key and remember it. Blocking — call from a background thread. */
    fun login(c: Context, key: String): Result {
        val r = try { call(c, "/mobile/login", key, JSONObject()) }
                catch (e: Exception) { return Result(false, "Check your internet (${e.message})") }
        if (!r.optBoolean("ok"))
            return Result(false, r.optString("error", "Key not accepted"))
        /**
         * The name falls back to the email when the server gives no name; if both are missing, an
         * empty name is stored.
         */
        val nm = r.optString("name").ifEmpty { r.optString("email") }
        /**
         * The key is stored trimmed, the same form call sends; apply writes the prefs in the
         * background.
         */
        prefs(c).edit().putString("key", key.trim()).putString("name", nm).apply()
        return Result(true, name = nm)
    }

    /** Tell the server what we are doing. Silent on failure. */
    fun ping(c: Context, state: String, stage: String, clips: Int = 0) {
        val k = key(c)
        if (k.isEmpty()) return
        try {
            val r = call(c, "/mobile/ping", k, JSONObject()
                .put("state", state).put("stage", stage).put("clips", clips))
            // Clearing the prefs empties the key, so loggedIn turns false and later pings return
            // early.
            if (r.optBoolean("revoked")) logout(c) // server reports the key as revoked
        } catch (_: Exception) {}
    }

    private fun call(c: Context, path: String, key: String, body: JSONObject): JSONObject {
        body.put("key", key.trim()).put("device_id", deviceId(c))
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}").put("version", VERSION)
        val conn = (URL(SERVER + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        // Codes of 400 and above read errorStream, so the server's own JSON error message can
        // still reach login.
        val text = (if (code < 400) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.readText().orEmpty()
        // A body that is not JSON becomes ok=false with a status note; for example, an HTML page
        // with status 502 gives the error "server 502".
        return try { JSONObject(text) } catch (_: Exception) { JSONObject().put("ok", false).put("error", "server $code") }
    }
}
