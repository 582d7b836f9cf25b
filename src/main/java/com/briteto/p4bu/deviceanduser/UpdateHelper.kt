package com.briteto.p4bu.deviceanduser

/** Listeners of the update steps. */
interface UpdateHelper {

    /** Hears the errors (with the step they happened at) and the notes of an update. */
    interface MessageListener {
        fun onError(stage: Int, message: String)
        fun onInfo(message: String)
    }
}
