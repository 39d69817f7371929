/*
 * Checks Licence login, Updates.check and Models.ensure against local HTTP and HTTPS servers.
 * System properties point the app at each server. modelHost builds an HTTPS server whose paths
 * redirect within https, redirect to plain http, serve a body or break off partway. This shows
 * that downloads follow https redirects, report progress and leave no file on failure.
 */
package online.belderio.autometa

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val ctx get() = Fixtures.ctx

    /**
     * A length of -1 sends no body; 0 would start a chunked one.
     */
    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, length: Long = body.size.toLong()) {
        ex.sendResponseHeaders(code, length)
        ex.responseBody.use { it.write(body) }
    }

    @Test
    fun loginIsRefusedAndNothingIsStored() {
        Fixtures.standIn()
        val r = Licence.login(ctx, "AAAA-BBBB")
        assertFalse(r.ok)
        assertEquals("Key not accepted (stand-in licence server)", r.error)
        assertFalse(Licence.loggedIn(ctx))
        // Nothing listens on port 1, so login fails with a connection error rather than a refusal.
        System.setProperty("autometa.licence", "http://127.0.0.1:1/remix")
        assertTrue(Licence.login(ctx, "AAAA-BBBB").error.startsWith("Check your internet"))
    }

    @Test
    fun updateOfferedWhenNewerAndRequiredBelowMinimum() {
        Fixtures.standIn()
        // The default feed offers a newer version that is not required.
        val newer = Updates.check(ctx)!!
        assertEquals("0.4.2", newer.versionName)
        assertFalse(newer.required)
        var feed = """{"versionCode":41,"minVersionCode":42,"versionName":"0.4.2"}"""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The handler reads feed on every request, so reassigning it changes the next reply.
        server.createContext("/") { reply(it, 200, feed.toByteArray()) }
        server.start()
        System.setProperty("autometa.updates", "http://127.0.0.1:${server.address.port}/v.json")
        assertTrue(Updates.check(ctx)!!.required)
        feed = """{"versionCode":40,"versionName":"0.4.0"}"""
        assertNull(Updates.check(ctx))
        server.stop(0)
    }

    /** An https server on loopback with a certificate that keytool makes, trusted by this JVM:
     *  /r/ redirects to /f/ on https, /h/ to /f/ on http, /f/ serves the name, /cut/ breaks off. */
    private fun modelHost(): Int {
        // Emptied so that ensure has to download every file again.
        Models.dir(ctx).deleteRecursively()
        // Deleted so keytool creates a new store at that path.
        val ks = File.createTempFile("host", ".p12").apply { delete() }
        val kt = ProcessBuilder("keytool", "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.path, "-storepass", "secret")
            .redirectErrorStream(true).start()
        check(kt.waitFor() == 0) { kt.inputStream.bufferedReader().readText() }
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(store, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
        // Every HttpsURLConnection in this JVM now trusts the self-made certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        val port = server.address.port
        server.createContext("/") { ex ->
            val (dir, name) = ex.requestURI.path.removePrefix("/").split("/")
            when (dir) {
                "r", "h" -> {
                    ex.responseHeaders.add("Location",
                        if (dir == "r") "/f/$name" else "http://127.0.0.1:$port/f/$name")
                    reply(ex, 302, ByteArray(0), -1)
                }
                "cut" -> {
                    // Length 0 starts a chunked body; after 10 bytes the throw breaks the
                    // connection mid-download.
                    ex.sendResponseHeaders(200, 0)
                    ex.responseBody.apply { write(ByteArray(10)); flush() }
                    throw java.io.IOException("connection lost")
                }
                else -> reply(ex, 200, "model $name".repeat(1000).toByteArray())
            }
        }
        server.start()
        return port
    }

    private fun models(base: String) {
        System.setProperty("autometa.models", base)
        // The VAD model has its own url under the same base.
        System.setProperty("autometa.vad", base + "silero_vad.onnx")
    }

    @Test
    fun modelsFollowHttpsRedirectsWithProgress() {
        val port = modelHost()
        models("https://127.0.0.1:$port/r/")
        val progress = ArrayList<Int>()
        val dir = Models.ensure(ctx, {}, progress::add)
        for (name in listOf("silero_vad.onnx", "tiny-tokens.txt", "tiny-encoder.int8.onnx", "tiny-decoder.int8.onnx"))
            assertEquals("model $name".repeat(1000), File(dir, name).readText())
        // Each of the four files reports 100 once.
        assertEquals(4, progress.count { it == 100 })
    }

    @Test
    fun modelDownloadsThatFailLeaveNoFile() {
        val port = modelHost()
        models("https://127.0.0.1:$port/h/")
        val off = runCatching { Models.ensure(ctx, {}, {}) }.exceptionOrNull()!!
        // A redirect from https to http is refused, naming the first file.
        assertEquals("model download failed (redirect to http) silero_vad.onnx", off.message)
        models("https://127.0.0.1:$port/cut/")
        assertTrue(runCatching { Models.ensure(ctx, {}, {}) }.isFailure)
        // The broken download leaves no partial file behind.
        assertFalse(File(Models.dir(ctx), "silero_vad.onnx").exists())
    }
}
