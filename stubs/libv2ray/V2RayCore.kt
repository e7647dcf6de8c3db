// Stand-in for the V2Ray core, a native proxy engine that no registry serves for the JVM. It
// takes the core's JSON config, refuses text that isn't JSON, keeps the config and says whether
// it runs; it opens no tunnel and carries no traffic.
package libv2ray

import org.json.JSONObject

object V2RayCore {
    var config: String? = null

    val isRunning get() = config != null

    fun start(config: String) {
        JSONObject(config)
        this.config = config
    }
}
