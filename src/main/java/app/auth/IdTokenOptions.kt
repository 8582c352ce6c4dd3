/*
 * Credential request options built from a required server client id plus an optional nonce and ID
 * token. The values go into two identical Bundles, which become the first two arguments of
 * BaseAuthOptions.
 */
package app.auth

import android.os.Bundle
import options.BaseAuthOptions

class IdTokenOptions(
    val serverClientId: String,
    val nonce: String?,
    val idToken: String?
) : BaseAuthOptions(
    requestBundle(serverClientId, nonce, idToken),
    requestBundle(serverClientId, nonce, idToken),
    true,
    emptySet(),
    2000
) {
    /**
     * An empty id fails construction with IllegalArgumentException.
     */
    init {
        require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
    }

    companion object {
        private fun requestBundle(serverClientId: String, nonce: String?, idToken: String?) = Bundle().apply {
            putString("serverClientId", serverClientId)
            putString("nonce", nonce)
            putString("idToken", idToken)
        }
    }
}
