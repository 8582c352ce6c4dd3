/*
 * A single-method callback that receives a loaded Typeface.
 */
package fonts

import android.graphics.Typeface

fun interface FontCallback {
    fun onFontLoaded(typeface: Typeface)
}
