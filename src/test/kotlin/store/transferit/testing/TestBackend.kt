package store.transferit.testing

import store.transferit.stubs.BackendStub

/**
 * The backend stand-in for tests: one server per sandbox on a free port, the app pointed at it
 * through the transferit.api.url property, and the seed data restored on every call.
 */
object TestBackend {
    private var stub: BackendStub? = null

    fun start(): BackendStub {
        val backend = stub ?: BackendStub().start().also { stub = it }
        System.setProperty("transferit.api.url", backend.baseUrl)
        backend.reset()
        return backend
    }
}
