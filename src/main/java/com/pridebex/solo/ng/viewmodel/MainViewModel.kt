/*
 * Keeps the screen's view of servers and core state. serversCache mirrors SERVER_LIST through
 * AngConfigManager, and isRunning follows the core once startListenBroadcast has registered the
 * receiver. testAllRealPing writes the fastest server to SELECTED_SERVER and signals
 * selectServerAction. reloadServerList must run before getPosition or the ping test, since both
 * read only the cache.
 */
package com.pridebex.solo.ng.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pridebex.solo.ng.dto.ServerConfig
import com.pridebex.solo.ng.dto.ServersCache
import com.pridebex.solo.ng.service.V2RayServiceManager
import com.pridebex.solo.ng.util.AngConfigManager
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import libv2ray.V2RayCore
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

@Suppress("DEPRECATION")
class MainViewModel(application: Application) : AndroidViewModel(application) {
    var subscriptionId = ""
    /**
     * Ordered as SERVER_LIST minus guids whose link no longer parses, so an index here can differ
     * from one in the stored list.
     */
    val serversCache = mutableListOf<ServersCache>()
    val isRunning = MutableLiveData(false)
    val selectServerAction = MutableLiveData<Boolean>()
    val timerAction = MutableLiveData<Boolean>()
    var bestServerSelected = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The intent is ignored and the state is read from the core each time;
            // LocalBroadcastManager delivers on the main thread, so setting value directly is
            // allowed.
            isRunning.value = V2RayCore.isRunning
        }
    }

    fun startListenBroadcast() = LocalBroadcastManager.getInstance(getApplication())
        .registerReceiver(receiver, IntentFilter(V2RayServiceManager.ACTION_STATE))

    override fun onCleared() {
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver)
    }

    fun reloadServerList() {
        serversCache.clear()
        for (guid in AngConfigManager.serverList()) {
            AngConfigManager.decodeServerConfig(guid)?.let { serversCache += ServersCache(guid, it) }
        }
    }

    /**
     * -1 when the guid isn't cached, for example before reloadServerList has run.
     */
    fun getPosition(guid: String) = serversCache.indexOfFirst { it.guid == guid }

    // Off the main thread, times a TCP connect to each server and selects the fastest that
    // answered.
    fun testAllRealPing() {
        viewModelScope.launch(Dispatchers.IO) {
            // A copy is taken because the main thread may clear the cache meanwhile; servers are
            // tried one after another, each connect waiting up to 3000 ms.
            val times = serversCache.toList().associateWith { ping(it.config) }.filterValues { it >= 0 }
            // Times of 120 and 80 ms pick the second; when none answered, nothing is stored or
            // posted.
            val best = times.minByOrNull { it.value }?.key ?: return@launch
            MMKV.defaultMMKV().encode("SELECTED_SERVER", best.guid)
            bestServerSelected = true
            selectServerAction.postValue(true)
        }
    }

    // Milliseconds to connect, -1 when the server doesn't answer.
    private fun ping(config: ServerConfig) = try {
        val start = System.currentTimeMillis()
        Socket().use { it.connect(InetSocketAddress(config.address, config.port), 3000) }
        // The host name is resolved inside the timed span, since InetSocketAddress is built after
        // start; an unknown host throws an IOException and so yields -1.
        System.currentTimeMillis() - start
    } catch (e: IOException) {
        -1L
    }
}
