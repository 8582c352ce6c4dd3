/*
 * Attaches or removes the message handlers for two named channels, toggle and isEnabled, on the
 * given messenger, and both channels share one codec. Each non-null handler wraps the same api and
 * passes it a different index, 0 for toggle and 1 for isEnabled.
 */
package wakelock

import channel.BinaryMessenger
import channel.MessageChannel

object WakelockApiSetup {
    /**
     * Built on the first read of value and then shared by both channels.
     */
    private val codec = lazy(CodecFactory(1))

    fun setUp(binaryMessenger: BinaryMessenger, api: WakelockApi?) {
        val toggleChannel = MessageChannel(
            binaryMessenger,
            "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.toggle",
            codec.value,
            null,
            24
        )
        // A null api clears both handlers, so these channels stop answering.
        if (api != null) {
            toggleChannel.setHandler(ApiHandler(api, 0))
        } else {
            toggleChannel.setHandler(null)
        }
        val isEnabledChannel = MessageChannel(
            binaryMessenger,
            "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.isEnabled",
            codec.value,
            null,
            24
        )
        if (api != null) {
            // Index 1 sends isEnabled messages to the api.
            isEnabledChannel.setHandler(ApiHandler(api, 1))
        } else {
            isEnabledChannel.setHandler(null)
        }
    }
}
