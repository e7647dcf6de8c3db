package com.pridebex.solo.ng.util

import android.net.Uri
import com.pridebex.solo.ng.dto.ServerConfig
import helper.AppHelper
import org.json.JSONObject
import java.util.UUID

// Servers are stored in the default MMKV: SERVER_LIST holds their guids in list order, and each
// guid's own key holds its subscription id and share link.
object AngConfigManager {

    fun serverList() = AppHelper.mmkv().decodeString("SERVER_LIST", "")!!.split(",").filter { it.isNotEmpty() }

    fun decodeServerConfig(guid: String) = AppHelper.mmkv().decodeString(guid)?.let { parse(JSONObject(it).getString("link")) }

    // One share link a line; lines it can't read are skipped. With append false, the
    // subscription's servers are dropped first. Returns how many servers were saved.
    fun importBatchConfig(text: String?, subscriptionId: String, append: Boolean): Int {
        val links = text.orEmpty().lines().map { it.trim() }.filter { parse(it) != null }
        if (links.isEmpty()) return 0
        val guids = serverList().filter {
            append || JSONObject(AppHelper.mmkv().decodeString(it)!!).getString("subscriptionId") != subscriptionId
        }.toMutableList()
        for (link in links) {
            val guid = UUID.randomUUID().toString()
            AppHelper.mmkv().encode(guid, JSONObject().put("subscriptionId", subscriptionId).put("link", link).toString())
            guids += guid
        }
        AppHelper.mmkv().encode("SERVER_LIST", guids.joinToString(","))
        return links.size
    }

    // vmess:// carries Base64 of a JSON; vless, trojan and ss take scheme://credential@host:port,
    // where an ss credential is Base64 of method:password. Null for a line it can't read.
    private fun parse(link: String): ServerConfig? = try {
        if (link.startsWith("vmess://")) {
            val json = JSONObject(Utils.decode(link.substring(8)))
            ServerConfig(
                json.getString("ps"), "vmess", json.getString("add"), json.getInt("port"), json.getString("id"),
                network = json.optString("net").ifEmpty { "tcp" }, security = json.optString("tls").ifEmpty { "none" },
            )
        } else {
            val uri = Uri.parse(link)
            val protocol = mapOf("vless" to "vless", "trojan" to "trojan", "ss" to "shadowsocks")[uri.scheme]
            val userInfo = uri.userInfo
            val host = uri.host
            if (protocol == null || userInfo == null || host == null || uri.port <= 0) {
                null
            } else {
                val (method, credential) = if (protocol == "shadowsocks") Utils.decode(userInfo).split(":", limit = 2) else listOf("", userInfo)
                ServerConfig(
                    uri.fragment.orEmpty(), protocol, host, uri.port, credential, method,
                    uri.getQueryParameter("type") ?: "tcp", uri.getQueryParameter("security") ?: "none",
                )
            }
        }
    } catch (e: Exception) {
        null
    }
}
