/*
 * Holds one shared Tracker and a lazily built ConfigEngine, and forwards flush and configure calls
 * to them.
 */
package app.config

class ConfigManager {
    val tracker: Tracker = Tracker()

    val engine by lazy { ConfigEngine() }

    fun flush()
    {
        tracker.flush()
    }

    fun configure(configuration: ConfigOptions) {
        engine.configure(configuration)
    }

    companion object {
        @Volatile
        @JvmStatic
        var instance: ConfigManager = ConfigManager()
            private set
    }
}
