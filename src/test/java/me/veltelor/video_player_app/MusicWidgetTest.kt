/*
 * Checks that updateMusicWidget redraws placed small and large widgets from the sent title,
 * artist, playing state and art, and that clearing the art deletes its stored file.
 */
package me.veltelor.video_player_app

import example.HostBase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MusicWidgetTest : HostBase() {
    @Test
    fun updateMusicWidgetRedrawsEveryPlacedWidgetOfBothSizes() {
        host.launch()
        val small = host.widget(large = false)
        val large = host.widget(large = true)
        val song = mapOf("title" to "Song", "artist" to "Band", "playing" to true, "art" to png(400, 400), "artChanged" to true)
        value(activity.deviceChannel, "updateMusicWidget", song)
        // Playing shows the pause icon. The 400x400 art is scaled to 160 px wide in the small
        // widget and 250 px in the large one.
        assertEquals(mapOf("title" to "Song", "artist" to "Band", "state" to "pause", "art" to "160x160"), host.widgetShows(small))
        assertEquals("250x250", host.widgetShows(large)["art"])
        // artChanged with no art deletes the file and shows the placeholder. The missing artist
        // shows as empty.
        value(activity.deviceChannel, "updateMusicWidget", mapOf("title" to "Next", "playing" to false, "artChanged" to true))
        assertFalse(File(activity.filesDir, "music_widget_art.jpg").exists())
        assertEquals(mapOf("title" to "Next", "artist" to "", "state" to "play", "art" to "placeholder"), host.widgetShows(large))
        // A provider's onUpdate draws the same views for a newly placed widget.
        assertEquals(host.widgetShows(small), host.widgetShows(host.widget(large = false)))
    }
}
