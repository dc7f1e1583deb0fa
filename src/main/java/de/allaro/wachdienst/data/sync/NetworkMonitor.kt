package de.allaro.wachdienst.data.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Meldet über [onAvailable], sobald ein Netz mit Internet-Zugang verfügbar
 * und validiert ist. Der Aufruf läuft auf [Dispatchers.IO].
 */
class NetworkMonitor(
    private val context: Context,
    private val onAvailable: () -> Unit
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        // A second start is ignored while a callback is registered, so there are never two
        // callbacks.
        if (callback != null) return
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        // Nur echten Netz-Zugang melden — nicht jedes Netzwerk zählt. Derselbe
        // Maßstab wie in hasConnection: WLAN ohne Internet zählt nicht als Netz.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The callback runs on a system thread, so the handler is moved to the IO scope.
                // SupervisorJob keeps one failing call from cancelling later ones.
                scope.launch { onAvailable() }
            }
        }
        val tragfaehig = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        // The callback is stored only if registration succeeded. After a failure, start can be
        // tried again.
        if (runCatching { cm.registerNetworkCallback(tragfaehig, cb) }.isSuccess) {
            callback = cb
        }
    }

    fun stop() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        callback?.let {
            runCatching { cm?.unregisterNetworkCallback(it) }
        }
        // Reset in every case, so start can register again after stop.
        callback = null
    }

    companion object {
        /**
         * Prüft, ob das aktive Netz Internet-Zugang hat und validiert ist.
         * Derselbe Maßstab wie bei [NetworkMonitor.start].
         */
        fun hasConnection(context: Context): Boolean {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
            // With no active network, this returns false.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }
}
