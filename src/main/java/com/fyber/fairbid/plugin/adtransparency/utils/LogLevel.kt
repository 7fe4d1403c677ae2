package com.fyber.fairbid.plugin.adtransparency.utils

/**
 * Severity of a line that the class identifiers hand to their logger.
 */
enum class LogLevel {
    INFO,
    ERROR
}
