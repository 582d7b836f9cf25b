package com.briteto.p4bu.command.mainhub

/** The connection to the main hub. */
class MainHubConnManager {

    /** A failure reported by the main hub connection, with the hub's code. */
    class MainHubConnException(val code: Int, message: String?) : Exception(message)
}
