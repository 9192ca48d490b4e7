/*
 * Provides two helpers over the system ConnectivityManager: one checks whether the active network
 * offers internet, and the other registers a callback for changes to the default network.
 */
package co.belrador.next.kls.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

fun checkNetworkState(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network, or no capabilities for it, the lookup is null and the result is
    // false.
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

fun changeNetworkState(context: Context, networkCallback: ConnectivityManager.NetworkCallback) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // The callback stays registered until it is unregistered elsewhere.
    connectivityManager.registerDefaultNetworkCallback(networkCallback)
}
