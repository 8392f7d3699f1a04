/*
 * Copies the latest network capabilities into AdFlags' two state values. consentState
 * records whether the network reports internet capability, and adFreeState records whether it is
 * metered.
 */
package com.nortano.app.data.local

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(
        network: Network,
        caps: NetworkCapabilities
    ) {
        AdFlags.consentState.value = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        AdFlags.adFreeState.value = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    override fun onLost(network: Network) {
        // Losing the network sets both values as a metered network without internet would.
        AdFlags.consentState.value = false
        AdFlags.adFreeState.value = true
    }
}
