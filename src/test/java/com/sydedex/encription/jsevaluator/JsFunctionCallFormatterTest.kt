/*
 * Checks that JsFunctionCallFormatter.toString builds a call Rhino evaluates back to the same
 * arguments: quotes, backslashes and newlines survive, numbers stay numbers (42 + 1.5 = 43.5), no
 * arguments give "g()", and an Any argument leaves an empty slot.
 */
package com.sydedex.encription.jsevaluator

import org.junit.Assert.assertEquals
import org.junit.Test
import org.mozilla.javascript.Context

class JsFunctionCallFormatterTest {
    @Test
    fun stringsComeBackWhole() {
        val text = "say \"hi\" \\ C:\\new\nline\r\nend \\\" '"
        val call = JsFunctionCallFormatter.toString("f", text, 42, 1.5)
        val cx = Context.enter()
        try {
            val scope = cx.initStandardObjects()
            val js = "function f(s, n, d) { return s + '|' + (n + d) } $call"
            assertEquals("$text|43.5", Context.toString(cx.evaluateString(scope, js, "t", 1, null)))
        } finally {
            Context.exit()
        }
        assertEquals("g()", JsFunctionCallFormatter.toString("g"))
        assertEquals("g(\"\", )", JsFunctionCallFormatter.toString("g", "", Any()))
    }
}
