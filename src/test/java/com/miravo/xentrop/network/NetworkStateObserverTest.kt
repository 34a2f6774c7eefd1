/*
 * Checks NetworkStateObserver against Robolectric's ConnectivityManager shadow: start is called
 * twice with different lambdas, the shadow's registered callbacks are read back and fired by hand,
 * and a list records which lambdas ran.
 */
package com.miravo.xentrop.network

import com.miravo.xentrop.AppTestRunner
import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.miravo.xentrop.service.NetworkStateObserver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/** Default-network changes reach the observer's callbacks; a second start registers nothing more. */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class NetworkStateObserverTest {
    @Test
    fun defaultNetworkChangesReachTheCallbacks() {
        val context: Application = ApplicationProvider.getApplicationContext()
        val events = mutableListOf<String>()
        val observer = NetworkStateObserver(context)
        observer.start(onAvailable = { events += "available" }, onLost = { events += "lost" })
        // If this call replaced the first lambdas, the events list would end up holding "second"
        // entries.
        observer.start(onAvailable = { events += "second" }, onLost = { events += "second" })

        val callbacks = shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        assertEquals(1, callbacks.size)
        val network = ShadowNetwork.newInstance(7)
        // The same Network goes to onAvailable and then to onLost, so the events are expected in
        // that order.
        callbacks.single().onAvailable(network)
        callbacks.single().onLost(network)
        assertEquals(listOf("available", "lost"), events)
    }
}
