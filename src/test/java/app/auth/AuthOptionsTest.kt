/*
 * Checks that IdTokenOptions and ServerAuthOptions place their arguments in their bundles under
 * fixed keys, carry a fixed flag and priority, and refuse an empty server client id.
 */
package app.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthOptionsTest {
    @Test
    fun optionsCarryTheirValuesInTheirRequestBundles() {
        val id = IdTokenOptions("client", "nonce", null)
        val idKeys = listOf("serverClientId", "nonce", "idToken")
        // The null third argument reads back as null under idToken, and both bundles hold the same
        // three values.
        assertEquals(listOf("client", "nonce", null), idKeys.map { id.requestData.getString(it) })
        assertEquals(listOf("client", "nonce", null), idKeys.map { id.candidateQueryData.getString(it) })
        assertEquals(true to 2000, id.flag to id.priority)
        val server = ServerAuthOptions("client", "second", true, false)
        val data = server.requestData
        assertEquals(listOf("client", "second"), listOf(data.getString("serverClientId"), data.getString("secondaryId")))
        // The default of true is still overridden by false, so requestEmail is actually stored and
        // not defaulted.
        assertEquals(listOf(true, false), listOf(data.getBoolean("forceRefresh"), data.getBoolean("requestEmail", true)))
        assertEquals(false to 500, server.flag to server.priority)
    }

    @Test
    fun anEmptyServerClientIdIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { IdTokenOptions("", "nonce", null) }
        assertThrows(IllegalArgumentException::class.java) { ServerAuthOptions("", null, false, true) }
    }
}
