/*
 * Checks that peekJson returns the stored call JSON on repeated reads without removing it, and
 * returns an empty string after clear.
 */
package ru.elvinex.mobile

import org.junit.Assert.assertEquals
import org.junit.Test

class PendingIncomingCallStoreTest {
    @Test
    fun peekKeepsTheCallUntilCleared() {
        val call = """{"callId":"c1","fromEmail":"a@t.local","media":"audio"}"""
        PendingIncomingCallStore.setJson(call)
        assertEquals(call, PendingIncomingCallStore.peekJson())
        assertEquals(call, PendingIncomingCallStore.peekJson())
        PendingIncomingCallStore.clear()
        assertEquals("", PendingIncomingCallStore.peekJson())
    }
}
