/*
 * Severities that a message to an injector's logger can carry.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

enum class LogLevel {
    DEBUG,
    INFO,
    LIFECYCLE,
    WARN,
    QUIET,
    ERROR
}
