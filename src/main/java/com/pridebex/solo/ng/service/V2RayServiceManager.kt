/*
 * Turns the stored selection into a running core. The guid under SELECTED_SERVER is decoded by
 * AngConfigManager from its share link, converted to the core's JSON and passed to
 * V2RayCore.start. Only then is ACTION_STATE sent, so a receiver that reads V2RayCore.isRunning
 * sees the new state; the broadcast itself carries no data.
 */
package com.pridebex.solo.ng.service

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pridebex.solo.ng.dto.ServerConfig
import com.pridebex.solo.ng.util.AngConfigManager
import com.tencent.mmkv.MMKV
import libv2ray.V2RayCore
import org.json.JSONArray
import org.json.JSONObject

@Suppress("DEPRECATION")
object V2RayServiceManager {
    // Sent once the core's state changes; AM and MainViewModel listen for it.
    const val ACTION_STATE = "com.pridebex.solo.20230924"

    // Starts the core with the server stored as SELECTED_SERVER; nothing starts without one.
    fun startV2Ray(context: Context) {
        // A missing selection or an unreadable link returns before the core starts, and then no
        // broadcast is sent either.
        val guid = MMKV.defaultMMKV().decodeString("SELECTED_SERVER") ?: return
        val config = AngConfigManager.decodeServerConfig(guid) ?: return
        V2RayCore.start(coreConfig(config).toString())
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION_STATE))
    }

    // A socks inbound on 127.0.0.1:10808 and one outbound to the server.
    private fun coreConfig(config: ServerConfig): JSONObject {
        // Both branches below add to this same object, either a users list or a password.
        val server = JSONObject().put("address", config.address).put("port", config.port)
        val settings = when (config.protocol) {
            "vmess", "vless" -> {
                val user = JSONObject().put("id", config.credential)
                if (config.protocol == "vless") user.put("encryption", "none")
                JSONObject().put("vnext", JSONArray().put(server.put("users", JSONArray().put(user))))
            }
            else -> {
                if (config.method.isNotEmpty()) server.put("method", config.method)
                JSONObject().put("servers", JSONArray().put(server.put("password", config.credential)))
            }
        }
        val outbound = JSONObject().put("protocol", config.protocol).put("settings", settings)
            .put("streamSettings", JSONObject().put("network", config.network).put("security", config.security))
        val inbound = JSONObject().put("listen", "127.0.0.1").put("port", 10808).put("protocol", "socks")
        return JSONObject().put("inbounds", JSONArray().put(inbound)).put("outbounds", JSONArray().put(outbound))
    }
}
