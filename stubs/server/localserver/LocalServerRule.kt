/*
 * Part of the local server (see LocalServer.kt): a JUnit rule that runs a fresh server on the
 * build's port (BuildConfig.SERVER) for each test.
 */
package localserver

import org.junit.rules.ExternalResource

class LocalServerRule : ExternalResource() {
    lateinit var server: LocalServer
        private set

    override fun before() {
        server = LocalServer.start()
    }

    override fun after() {
        LocalServer.stop()
    }
}
