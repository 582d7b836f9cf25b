package network

/** Whether the last request failed in its TLS handshake. */
object SslState {

    @Volatile
    var failed = false
        private set

    fun setFailed(failed: Boolean) {
        this.failed = failed
    }
}
