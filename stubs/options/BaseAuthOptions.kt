// Stand-in for the sign-in library's credential option: keeps what it is given.
package options

import android.os.Bundle

open class BaseAuthOptions(
    val requestData: Bundle,
    val candidateQueryData: Bundle,
    val flag: Boolean,
    val allowedProviders: Set<Any>,
    val priority: Int,
)
