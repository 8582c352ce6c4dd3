package me.veltelor.video_player_app

/** The large music widget: the same views in its own layout and width. */
class MusicWidgetLargeProvider : MusicWidgetProvider() {
    override fun getLayoutResId(): Int = R.layout.music_widget_large
    override fun getWidthDp(): Int = 250
}
