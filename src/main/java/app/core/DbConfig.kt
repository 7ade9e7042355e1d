package app.core

/**
 * Name and schema version of the app's SQLite database.
 */
class DbConfig(val name: String, val version: Int) {
    companion object {
        val DEFAULT = DbConfig("taxiandroid.db", 1)
    }
}
