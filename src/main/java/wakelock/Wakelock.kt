/*
 * Keeps the screen on by setting or clearing the activity window's FLAG_KEEP_SCREEN_ON, and
 * reports whether that flag is set.
 */
package wakelock

import android.app.Activity
import android.view.WindowManager

/** Keeps the activity's screen on through its window's FLAG_KEEP_SCREEN_ON. */
class Wakelock(private val activity: Activity) : WakelockApi {
    override fun toggle(enable: Boolean) {
        if (enable) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Only this bit of the window flags is tested, so other flags never change the answer.
     */
    override fun isEnabled(): Boolean =
        (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
}
