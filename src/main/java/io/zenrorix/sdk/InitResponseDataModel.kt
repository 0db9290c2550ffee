package io.zenrorix.sdk

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Also turns "+" into a space. A malformed escape returns the input unchanged.
 */
fun String.decodeUrl(): String {
    return try {
        URLDecoder.decode(this, StandardCharsets.UTF_8.toString())
    } catch (e: Exception) {
        this
    }
}
