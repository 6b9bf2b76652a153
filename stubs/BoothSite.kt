// Stand-in for the booth maker's site, https://booth-maker.example, which can't be had here:
// serves the files of a folder over HTTPS on this machine's port 443, 404 for a file it lacks.
// stubs/hosts points the name at 127.0.0.1 and site.p12 is its certificate, which surefire's
// argLine also names as the trust store (so the key's password is read from there).
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class BoothSite(folder: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
