/*
 * Sends redraw requests to the widget providers' static updateWidgets functions, fetching the
 * shared AppWidgetManager for each one. refreshAll asks the manager which ids are placed under
 * each provider's component and redraws all four kinds. MainActivity and the tests call it after
 * the stored notes change.
 */
package me.xgmm.note.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

/** Redraws widgets through their providers: the given ids, or every placed widget of all four. */
object WidgetUpdater {
    fun updateNoteWidgets(context: Context, appWidgetIds: IntArray) {
        NoteCheckInWidgetProvider.updateWidgets(context, AppWidgetManager.getInstance(context), appWidgetIds)
    }

    fun updateCalendarWidgets(context: Context, appWidgetIds: IntArray) {
        NoteCalendarWidgetProvider.updateWidgets(context, AppWidgetManager.getInstance(context), appWidgetIds)
    }

    fun updateMonthlyWidgets(context: Context, appWidgetIds: IntArray) {
        MonthlyCheckInWidgetProvider.updateWidgets(context, AppWidgetManager.getInstance(context), appWidgetIds)
    }

    fun refreshAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        // Ids are looked up per component, so a provider with no placed widgets gets an empty
        // array, which is passed on unchanged.
        fun ids(provider: Class<*>) = manager.getAppWidgetIds(ComponentName(context, provider))
        updateNoteWidgets(context, ids(NoteCheckInWidgetProvider::class.java))
        updateCalendarWidgets(context, ids(NoteCalendarWidgetProvider::class.java))
        updateMonthlyWidgets(context, ids(MonthlyCheckInWidgetProvider::class.java))
        WeeklyReportWidgetProvider.updateWidgets(context, manager, ids(WeeklyReportWidgetProvider::class.java))
    }
}
