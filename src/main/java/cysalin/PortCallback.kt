package cysalin

/** Hears a port found for wireless debugging (connect or pairing). */
interface PortCallback {
    fun onPort(port: Int)
}
