package com.pridebex.solo.ng.dto

// One server read from its share link; protocol is the core's outbound protocol name, and
// credential the user id (vmess, vless) or the password (trojan, shadowsocks).
data class ServerConfig(
    val remarks: String,
    val protocol: String,
    val address: String,
    val port: Int,
    val credential: String,
    val method: String = "",
    val network: String = "tcp",
    val security: String = "none",
)

data class ServersCache(val guid: String, val config: ServerConfig)
