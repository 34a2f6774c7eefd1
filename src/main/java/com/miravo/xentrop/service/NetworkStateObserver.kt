package com.miravo.xentrop.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Watches the default network and reports when it becomes available or is lost, so the app can
 * reconnect and drain its outbox.
 */
class NetworkStateObserver(private val context: Context) {

    companion object {
        private const val TAG = "NetworkStateObserver"
    }

    private var callback: ConnectivityManager.NetworkCallback? = null

    private val connectivityManager: ConnectivityManager?
        get() = context.getSystemService(ConnectivityManager::class.java)

    private val _networkType = MutableStateFlow(typeOf(connectivityManager?.let { it.getNetworkCapabilities(it.activeNetwork) }))

    /** Transport of the default network; NONE while there is none. */
    val networkType: StateFlow<NetworkType> = _networkType

    /** True when the default network offers internet access. */
    fun isCurrentlyOnline(): Boolean {
        val cm = connectivityManager ?: return false
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private fun typeOf(capabilities: NetworkCapabilities?): NetworkType = when {
        capabilities == null -> NetworkType.NONE
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
        else -> NetworkType.OTHER
    }

    /**
     * Register for default-network changes. A second call keeps the first registration.
     */
    fun start(onAvailable: () -> Unit, onLost: () -> Unit) {
        if (callback != null) return
        val connectivityManager = connectivityManager ?: return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network available")
                onAvailable.invoke()
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                _networkType.value = typeOf(capabilities)
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Network lost")
                _networkType.value = NetworkType.NONE
                onLost.invoke()
            }
        }
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }
}
