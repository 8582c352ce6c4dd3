// Stand-in for the Flutter engine's activity: an Activity that owns the engine's messenger, on
// which the app registers its channels. The Dart UI is not run; the host example sends through
// the messenger in its place.
package activity

import android.app.Activity
import channel.BinaryMessenger

open class BaseActivity : Activity() {
    val messenger = BinaryMessenger()
}
