/*
 * Provides a callback with no arguments that only logs a warning when the network drops.
 */
package com.miravo.xentrop

import android.util.Log

val onNetworkLost: () -> Unit = {
            Log.w("XentropApp", "Network lost")
        }
