package com.melderia.syncplay

/** Device approval state on a Yarmiplay server. */
sealed interface DeviceState {
    /**
     * None is the only state defined here.
     */
    object None : DeviceState
}
