package app.auth

import com.bumptech.glide.d
import options.BaseAuthOptions

class IdTokenOptions(
    val serverClientId: String,
    val nonce: String?,
    val idToken: String?
) : BaseAuthOptions(
    d.R(serverClientId, nonce, idToken),
    d.R(serverClientId, nonce, idToken),
    true,
    emptySet(),
    2000
) {
    /**
     * An empty serverClientId throws IllegalArgumentException, after the superclass constructor
     * has run.
     */
    init {
        require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
    }
}
