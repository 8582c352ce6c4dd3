/*
 * A home screen widget provider whose onUpdate builds views from a layout and width that
 * subclasses may override, then pushes them to each widget id.
 */
package me.veltelor.video_player_app

import widget.WidgetViews

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

open class MusicWidgetProvider : AppWidgetProvider() {
    // layout resource id of the widget
    open fun getLayoutResId(): Int = R.layout.music_widget
    open fun getWidthDp(): Int = 160

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    /**
     * Final, so subclasses can change only the layout and width; an empty id array updates
     * nothing.
     */
    final override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { widgetId ->
            val views = WidgetViews.create(context, getLayoutResId(), getWidthDp())
            manager.updateAppWidget(widgetId, views)
        }
    }
}
