/*
 * Prepares a build value for splicing into Java source.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

/**
 * For example, 1.0"b becomes 1.0\"b, which does not close the literal early.
 */
object Helpers {
    /**
     * Escapes [version] so that it stands as it is between the quotes of a Java string literal,
     * such as a field initializer compiled by Javassist. Control characters are dropped.
     */
    fun sanitizeVersion(version: String): String =
        version.filterNot { it.isISOControl() }.replace("\\", "\\\\").replace("\"", "\\\"")
}
