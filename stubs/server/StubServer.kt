/*
 * Stand-in for the app's servers, which can't be had here: one small in-memory replacement on
 * okhttp's MockWebServer, with a TLS certificate that it makes itself. It answers on every origin the
 * app names (stubs/hosts resolves them to this machine) on ports 443, 29443 and 8443, and does the
 * real work from the app's requests: each area (accounts, Firebase, calls, text, messages ...) keeps
 * its own state and handles its own paths.
 */
package stub.server

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** One area of the server: answers the requests it knows, null for the others. */
interface Area {
    fun handle(req: Req): MockResponse?
    fun reset() {}
}

object StubServer {
    val ports = listOf(443, 29443, 8443)
    /** The areas, asked in order. */
    val areas: List<Area> = listOf(Host, Firebase, Accounts, Media, Calls, Credits, Staging, Messages, Contacts, Push, Incoming, CallText, Speech)
    private val servers = mutableListOf<MockWebServer>()
    /** Serialises all state changes: the server is small and the app's requests are few. */
    val lock = Any()

    /** Starts the server once per JVM; later calls (also from another class loader) do nothing. */
    @Synchronized
    fun start() {
        if (System.getProperty("hx.stub.started") != null) return
        // The names and the address come from the hosts file that the JVM resolves with, so that runs
        // side by side can each have their own loopback address.
        val entries = File(System.getProperty("jdk.net.hosts.file") ?: "stubs/hosts").readLines()
            .map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.map { it.split(Regex("\\s+")) }
        val address = InetAddress.getByName(entries.first()[0])
        val names = entries.flatMap { it.drop(1) }
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("HX Talk stub CA").build()
        val leaf = HeldCertificate.Builder().signedBy(root).commonName("localhost")
            .apply { names.forEach { addSubjectAlternativeName(it) } }
            .addSubjectAlternativeName(address.hostAddress).build()
        val certificates = HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
        // The JVM (and so the app's OkHttp clients) trusts the stub's CA through javax.net.ssl.trustStore.
        val store = File.createTempFile("hx-stub-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("hx-stub-ca", root.certificate)
            store.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(Req(request))
        }
        for (port in ports) {
            servers += MockWebServer().apply {
                useHttps(certificates.sslSocketFactory(), false)
                // HTTP/1.1 only, so every request carries its Host header (the area it is for).
                protocols = listOf(Protocol.HTTP_1_1)
                this.dispatcher = dispatcher
                start(address, port)
            }
        }
        System.setProperty("hx.stub.started", "true")
    }

    fun reset() = synchronized(lock) { areas.forEach { it.reset() } }

    private fun route(req: Req): MockResponse = try {
        synchronized(lock) { areas.firstNotNullOfOrNull { it.handle(req) } }
            ?: error(404, "not_found").also { System.err.println("[stub] no route: ${req.method} ${req.host}${req.path}") }
    } catch (reply: Reply) {
        reply.response
    } catch (e: Exception) {
        System.err.println("[stub] ${req.method} ${req.path}: $e")
        error(500, "internal")
    }
}
