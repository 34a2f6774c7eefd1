package com.miravo.xentrop.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

/**
 * Watches the default network and reports when it becomes available or is lost, so the app can
 * reconnect and drain its outbox.
 */
class NetworkStateObserver(private val context: Context) {

    companion object {
        private const val TAG = "NetworkStateObserver"
    }

    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * Register for default-network changes. A second call keeps the first registration.
     */
    fun start(onAvailable: () -> Unit, onLost: () -> Unit) {
        if (callback != null) return
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network available")
                onAvailable.invoke()
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Network lost")
                onLost.invoke()
            }
        }
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }
}
