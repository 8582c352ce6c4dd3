package app.auth

import com.bumptech.glide.c_2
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
    c_2.M(serverClientId, secondaryId, forceRefresh, requestEmail),
    c_2.M(serverClientId, secondaryId, forceRefresh, requestEmail),
    requestEmail,
    emptySet(),
    500
) {
    /**
     * An empty serverClientId throws IllegalArgumentException here, after the superclass
     * constructor has already run.
     */
    init {
        require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
    }
}
