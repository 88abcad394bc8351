package com.talnovex.android

/**
 * The states a call can be in.
 */
enum class CallState {
    /**
     * Declaration order sets each constant's ordinal; reordering changes anything compared or
     * stored by ordinal.
     */
    RINGING,

    INCOMING,

    ONGOING,

    ENDED
}
