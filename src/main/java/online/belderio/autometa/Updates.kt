/*
 * Fetches a JSON version manifest over HTTP and compares its version codes with the installed
 * app's code. The manifest text is read fully, parsed, and checked against the package info. The
 * result is Info or null, and null also covers any failure.
 */
package online.belderio.autometa

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Updates {
    /**
     * A getter re-reads the system property on each access, so an override set at runtime takes
     * effect.
     */
    private val URL_JSON get() =
        System.getProperty("autometa.updates", "https://downloads.example/app-download/android_version.json")

    class Info(val versionName: String, val url: String, val notes: String, val required: Boolean)

    // Returns update info when a newer version exists or the installed one is below the minimum, else null.
    fun check(c: Context): Info? {
        return try {
            val conn = URL(URL_JSON).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.useCaches = false

            val txt = try {
                BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
            } finally {
                // The connection is released in finally, even when reading throws.
                conn.disconnect()
            }
            val obj = JSONObject(txt)

            val pInfo = c.packageManager.getPackageInfo(c.packageName, 0)
            val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }

            // A missing key gives 0, so required stays false; for example, current 5 with min 7
            // gives required.
            val minCode = obj.optLong("minVersionCode", 0)
            val required = current < minCode

            // A missing versionCode gives 0, so Info is returned only when required.
            val serverCode = obj.optLong("versionCode")

            if (serverCode > current || required) {
                Info(
                    obj.optString("versionName"),
                    obj.optString("url"),
                    obj.optString("notes"),
                    required
                )
            } else {
                null
            }
        } catch (e: Exception) {
            // Network, parse and package-lookup failures all look the same as no update.
            null
        }
    }
}
