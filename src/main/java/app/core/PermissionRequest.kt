/*
 * Pairs an array of permission names with a requestHint string.
 */
package app.core

class PermissionRequest(
    val permissions: Array<String>,
    val requestHint: String
)
