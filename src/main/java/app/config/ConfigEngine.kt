package app.config

/**
 * What ConfigManager constructs. Nothing in the app calls ConfigManager, so these hold no more
 * than its calls need: the engine keeps the options last applied, and the tracker buffers nothing
 * between flushes.
 */
class ConfigOptions

class ConfigEngine {
    var options: ConfigOptions? = null
        private set

    fun configure(configuration: ConfigOptions) {
        options = configuration
    }
}

class Tracker {
    fun flush() = Unit
}
