/*
 * Launches the app through the host and checks that each channel reaches its own handler, launch
 * and new intents are handed over, picture-in-picture ratios are clamped, device facts and media
 * management are reported, the wakelock messages work, and destroy answers every caller still
 * waiting.
 */
package me.veltelor.video_player_app

import android.content.Intent
import android.content.res.Configuration
import android.os.Environment
import android.util.Rational
import android.view.WindowManager
import example.DevicePip
import example.HostBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class StartTest : HostBase() {
    /**
     * Channel prefix; each wakelock message appends ".toggle" or ".isEnabled".
     */
    private val wakelock = "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi"

    private fun send(text: String) = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)

    @Test
    fun startJoinsEveryChannelToItsOwnHandler() {
        host.launch()
        // Without a launch intent, takeLaunchMedia replies null.
        assertEquals("null", call(activity.intentChannel, "takeLaunchMedia").text)
        assertEquals(true, value(activity.pipChannel, "isSupported"))
        assertEquals(35, value(activity.deviceChannel, "sdkInt"))
        assertEquals(emptyMap<String, Long>(), value(activity.filesChannel, "mediaSizes"))
        assertEquals("null", call(activity.framesChannel, "release").text)
        // The frames channel doesn't know sdkInt, so channels don't share methods.
        assertEquals("notImplemented", call(activity.framesChannel, "sdkInt").text)
        // isEnabled replies inside a list, false before any toggle.
        assertEquals(listOf(false), host.send("$wakelock.isEnabled", null))
        host.listen(activity.intentEventsChannel)
        host.listen(activity.pipEventsChannel)
        assertTrue(activity.intentEventSink != null && activity.pipEventSink != null)
    }

    @Test
    fun takeLaunchMediaHandsOverTheLaunchIntentOnce() {
        host.launch(send("hello").putExtra(Intent.EXTRA_SUBJECT, "greeting"))
        // A SEND intent's text and subject become text and title. The second take replies null
        // because the intent is handed over only once.
        assertEquals(mapOf("text" to "hello", "title" to "greeting"), value(activity.intentChannel, "takeLaunchMedia"))
        assertEquals(null, value(activity.intentChannel, "takeLaunchMedia"))
    }

    @Test
    fun viewIntentCarriesTheRowsDisplayNameAndType() {
        val uri = host.media("video", mapOf("_display_name" to "a.mp4", "mime_type" to "video/mp4"), null)
        // A VIEW intent's uri is looked up for its row's display name and mime type.
        host.launch(Intent(Intent.ACTION_VIEW, uri))
        assertEquals(
            mapOf("uri" to uri.toString(), "title" to "a.mp4", "mime" to "video/mp4"),
            value(activity.intentChannel, "takeLaunchMedia")
        )
    }

    @Test
    fun newIntentsArriveWhileListenedToAndWaitOtherwise() {
        host.launch()
        val events = mutableListOf<Any?>()
        host.listen(activity.intentEventsChannel, events)
        host.controller.newIntent(send("live"))
        // An intent launched from history is not delivered as an event.
        host.controller.newIntent(send("old").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertEquals(listOf(mapOf("text" to "live", "title" to null)), events)
        // With the listener removed, later intents wait for takeLaunchMedia.
        activity.messenger.listen(activity.intentEventsChannel, null, null)
        host.controller.newIntent(send("later"))
        assertEquals(1, events.size)
        assertEquals(mapOf("text" to "later", "title" to null), value(activity.intentChannel, "takeLaunchMedia"))
    }

    @Test
    fun pictureInPictureClampsTheRatioAndEntersWhenTheUserLeaves() {
        host.launch()
        val pip = Shadow.extract<DevicePip>(activity)
        // Leaving before auto-enter is set doesn't enter picture-in-picture.
        host.controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        assertEquals(true, value(activity.pipChannel, "enter", mapOf("width" to 16, "height" to 9)))
        assertEquals(Rational(16, 9), pip.aspectRatio)
        value(activity.pipChannel, "enter", mapOf("width" to 32, "height" to 9))
        // 32:9 is clamped to 239/100.
        assertEquals(Rational(239, 100), pip.aspectRatio)
        value(activity.pipChannel, "setAspectRatio", mapOf("width" to 9, "height" to 32))
        value(activity.pipChannel, "setAutoEnterOnLeave", true)
        host.controller.userLeaving()
        // 9:32 is clamped to 100/239, and with auto-enter on, leaving applies that ratio.
        assertEquals(Rational(100, 239), pip.aspectRatio)
        val events = mutableListOf<Any?>()
        host.listen(activity.pipEventsChannel, events)
        // Mode changes reach the pip event listener as a boolean.
        activity.onPictureInPictureModeChanged(false, Configuration())
        assertEquals(listOf(false), events)
    }

    @Test
    fun deviceFacts() {
        host.launch()
        // The accent color fits the unsigned 32-bit range.
        assertTrue((value(activity.deviceChannel, "accentColor") as Long) in 0..0xffffffffL)
        assertEquals(Environment.getExternalStorageDirectory().absolutePath, value(activity.deviceChannel, "storageRoot"))
    }

    @Test
    fun mediaManagementIsReportedOnceGranted() {
        host.launch()
        assertEquals(false, value(activity.deviceChannel, "canManageMedia"))
        // requestManageMedia opens the settings screen. Once it is granted, canManageMedia turns
        // true, and ACCESS_MEDIA_LOCATION is requested.
        assertEquals(true, value(activity.deviceChannel, "requestManageMedia"))
        assertEquals("android.settings.REQUEST_MANAGE_MEDIA", host.opened.last())
        host.answer(true)
        assertEquals(true, value(activity.deviceChannel, "canManageMedia"))
        assertEquals(
            listOf(android.Manifest.permission.ACCESS_MEDIA_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun wakelockKeepsTheScreenOnAndRepliesErrors() {
        host.launch()
        val keepOn = { shadowOf(activity.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        // A successful toggle replies [null].
        assertEquals(listOf(null), host.send("$wakelock.toggle", listOf(true)))
        assertTrue(keepOn())
        assertEquals(listOf(true), host.send("$wakelock.isEnabled", null))
        host.send("$wakelock.toggle", listOf(false))
        assertFalse(keepOn())
        // A message that isn't a list fails the cast, so the reply's first entry is the
        // exception's class name.
        assertEquals("ClassCastException", (host.send("$wakelock.toggle", "on") as List<*>)[0])
    }

    @Test
    fun destroyAnswersEveryWaitingCallerAndReleasesTheRetriever() {
        host.launch()
        val id = host.media("video", mapOf("_display_name" to "a.mp4"), null).lastPathSegment
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame("/v.mp4", 0, android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888))
        value(activity.framesChannel, "frameAt", mapOf("path" to "/v.mp4"))
        val pick = call(activity.filesChannel, "pickFile")
        val batch = call(activity.filesChannel, "setTrashed", mapOf("ids" to listOf(id)))
        val move = call(activity.filesChannel, "moveVideos", mapOf("ids" to listOf(id), "relativePath" to "Movies/"))
        // All three are still waiting on their dialogs.
        assertFalse(pick.done || batch.done || move.done)
        host.run("destroy")
        // destroy answers the pick with null and both the batch and the move with empty lists,
        // then drops the retriever.
        assertEquals(listOf("null", "[]", "[]"), listOf(pick.text, batch.text, move.text))
        assertEquals(null, activity.retriever)
    }
}
