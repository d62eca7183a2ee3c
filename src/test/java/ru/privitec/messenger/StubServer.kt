package ru.privitec.messenger

import java.net.URL

/**
 * The backend stand-in for tests and the start: runs `node stubs/server.js 0` once per JVM and points
 * the app at it through the system property privitec.server. Call it before any app class reads
 * that property (a @BeforeClass runs before Robolectric creates the application). Robolectric loads
 * this object once per sandbox, so the JVM-wide property, not this object, says whether it runs.
 */
object StubServer {
    fun start(): String = synchronized(System.getProperties()) {
        System.getProperty(PROPERTY)?.takeIf(::reachable)?.let { return it }
        val process = ProcessBuilder("node", "stubs/server.js", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val url = process.inputStream.bufferedReader().readLine()
            ?: error("stubs/server.js did not start (npm ci --prefix stubs?)")
        System.setProperty(PROPERTY, url)
        url
    }

    private fun reachable(url: String) =
        runCatching { URL(url).openConnection().apply { connectTimeout = 1000 }.connect() }.isSuccess

    private const val PROPERTY = "privitec.server"
}
