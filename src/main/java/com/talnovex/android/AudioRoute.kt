/*
 * Names three audio output routes: handset, loudspeaker and Bluetooth.
 */
package com.talnovex.android

enum class AudioRoute {
    HANDSET,
    LOUDSPEAKER,
    BLUETOOTH
}
