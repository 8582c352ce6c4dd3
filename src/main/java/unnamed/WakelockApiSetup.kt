package unnamed

import A2.MessageChannel
import C2.ChannelNames
import P3.CodecFactory
import Q3.WakelockApi
import com.bumptech.glide.c_2
import d4.BinaryMessenger

object WakelockApiSetup {
    private val codec = c_2.u(CodecFactory(1))

    fun setUp(binaryMessenger: BinaryMessenger, api: WakelockApi?) {
        // The suffix is always empty here.
        val channelSuffix = if ("".isNotEmpty()) ".".plus("") else ""
        val toggleChannel = MessageChannel(
            binaryMessenger,
            ChannelNames.channelName("dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.toggle", channelSuffix),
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
            ChannelNames.channelName("dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.isEnabled", channelSuffix),
            codec.value,
            null,
            24
        )
        if (api != null) {
            isEnabledChannel.setHandler(ApiHandler(api, 1))
        } else {
            isEnabledChannel.setHandler(null)
        }
    }
}
