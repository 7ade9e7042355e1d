/*
 * Makes a new Logger tagged with the class's simple name.
 */
package logging

object LoggerFactory {
    fun getLogger(c: Class<*>): Logger = Logger(c.simpleName)
}
