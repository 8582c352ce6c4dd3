/*
 * Wraps a server client id, an optional secondary id and two flags into request Bundles for
 * BaseAuthOptions, and also passes requestEmail on as its own argument.
 */
package app.auth

import android.os.Bundle
import options.BaseAuthOptions

/**
 * Credential request options identified by a non-empty server client id.
 */
class ServerAuthOptions(
    val serverClientId: String,
    val secondaryId: String?,
    val forceRefresh: Boolean,
    val requestEmail: Boolean
) : BaseAuthOptions(
    requestBundle(serverClientId, secondaryId, forceRefresh, requestEmail),
    requestBundle(serverClientId, secondaryId, forceRefresh, requestEmail),
    requestEmail,
    emptySet(),
    500
) {
    /**
     * An empty id is rejected with IllegalArgumentException, but only after both bundles are
     * built, because superclass arguments are evaluated before init blocks run.
     */
    init {
        require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
    }

    companion object {
        private fun requestBundle(
            serverClientId: String, secondaryId: String?, forceRefresh: Boolean, requestEmail: Boolean
        ) = Bundle().apply {
            putString("serverClientId", serverClientId)
            putString("secondaryId", secondaryId)
            putBoolean("forceRefresh", forceRefresh)
            putBoolean("requestEmail", requestEmail)
        }
    }
}
