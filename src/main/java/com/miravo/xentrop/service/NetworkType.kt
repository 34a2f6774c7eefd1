package com.miravo.xentrop.service

/**
 * Transport of the active network, as the network observer reports it. A change between two
 * connected types (for example Wi-Fi to cellular) is what restarts ICE during a call.
 */
enum class NetworkType {
    NONE,
    WIFI,
    CELLULAR,
    ETHERNET,
    OTHER
}
