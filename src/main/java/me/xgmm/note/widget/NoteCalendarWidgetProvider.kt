/*
 * Renders a widget that shows one chosen note either as a compact progress tile or as a month
 * calendar grid. Each update logs the event and resolves the note bound to the widget id. An empty
 * store, a missing binding or a deleted note leads to a status card sized to match. Otherwise the
 * note's stats go to one of two fill routines, chosen by the widget's size class. Size comes from
 * the larger of the reported minimum and maximum dimensions, and both size and state also select
 * the layout id passed to WidgetLogger. Deleting a widget clears its binding, and resizing
 * rebuilds it.
 */
package me.xgmm.note.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import kotlin.math.roundToInt
import me.xgmm.note.R
import widgetsupport.CheckInNote
import widgetsupport.NoteDataStore
import widgetsupport.NoteStats
import widgetsupport.WidgetIntents
import widgetsupport.WidgetLogger
import widgetsupport.WidgetPrefs
import widgetsupport.WidgetSize
import widgetsupport.WidgetState
import widgetsupport.WidgetTarget

class NoteCalendarWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Calendar text views in display order. The first seven are the weekday header columns,
         * followed by five rows of seven day cells, 42 ids in all. fillGridContent pairs each id
         * with stats.days at the same index, so the day list must hold at least 42 entries in this
         * same order.
         */
        private val cellViewIds = intArrayOf(
            R.id.widget_col_0,
            R.id.widget_col_1,
            R.id.widget_col_2,
            R.id.widget_col_3,
            R.id.widget_col_4,
            R.id.widget_col_5,
            R.id.widget_col_6,
            R.id.widget_row_0_cell_0,
            R.id.widget_row_0_cell_1,
            R.id.widget_row_0_cell_2,
            R.id.widget_row_0_cell_3,
            R.id.widget_row_0_cell_4,
            R.id.widget_row_0_cell_5,
            R.id.widget_row_0_cell_6,
            R.id.widget_row_1_cell_0,
            R.id.widget_row_1_cell_1,
            R.id.widget_row_1_cell_2,
            R.id.widget_row_1_cell_3,
            R.id.widget_row_1_cell_4,
            R.id.widget_row_1_cell_5,
            R.id.widget_row_1_cell_6,
            R.id.widget_row_2_cell_0,
            R.id.widget_row_2_cell_1,
            R.id.widget_row_2_cell_2,
            R.id.widget_row_2_cell_3,
            R.id.widget_row_2_cell_4,
            R.id.widget_row_2_cell_5,
            R.id.widget_row_2_cell_6,
            R.id.widget_row_3_cell_0,
            R.id.widget_row_3_cell_1,
            R.id.widget_row_3_cell_2,
            R.id.widget_row_3_cell_3,
            R.id.widget_row_3_cell_4,
            R.id.widget_row_3_cell_5,
            R.id.widget_row_3_cell_6,
            R.id.widget_row_4_cell_0,
            R.id.widget_row_4_cell_1,
            R.id.widget_row_4_cell_2,
            R.id.widget_row_4_cell_3,
            R.id.widget_row_4_cell_4,
            R.id.widget_row_4_cell_5,
            R.id.widget_row_4_cell_6
        )

        /**
         * Logs each id, then replaces that widget's views entirely, one widget at a time.
         */
        fun updateWidgets(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
            appWidgetIds.forEach { appWidgetId ->
                WidgetLogger.log("NoteCalendar", "update", manager, appWidgetId)
                manager.updateAppWidget(appWidgetId, buildWidgetViews(context, manager, appWidgetId))
            }
        }

        /**
         * Size is computed before the state check because both the status card and the content
         * layout depend on it.
         */
        fun buildWidgetViews(context: Context, manager: AppWidgetManager, appWidgetId: Int): RemoteViews {
            val noteId = WidgetPrefs.noteId(context, WidgetTarget.CALENDAR, appWidgetId)
            val size = getWidgetSize(manager, appWidgetId)
            // Precedence: an empty store is reported before a missing binding, and a missing
            // binding before a deleted note.
            val state = when {
                NoteDataStore.notes(context).isEmpty() -> WidgetState.NO_SYNC_DATA
                noteId == null -> WidgetState.NOT_CONFIGURED
                NoteDataStore.findNote(context, noteId) == null -> WidgetState.MISSING_NOTE
                else -> null
            }
            if (state != null) {
                // The layout id logged here repeats the choice made in buildStatusViews. If one
                // changes, the other must change too, or the log will name the wrong layout.
                WidgetLogger.logUpdate(
                    context,
                    "NoteCalendar",
                    manager,
                    appWidgetId,
                    size.name,
                    if (size == WidgetSize.MINI) R.layout.widget_note_status_small else R.layout.widget_note_status_medium,
                    state = state
                )
                return buildStatusViews(context, appWidgetId, state, size)
            }

            // Both assertions hold because the state check above has already excluded a null id
            // and an unknown note.
            val note = NoteDataStore.findNote(context, noteId!!)!!
            val stats = NoteDataStore.statsFor(context, note)

            val views = RemoteViews(
                context.packageName,
                if (size == WidgetSize.MINI) R.layout.widget_note_calendar_small else R.layout.widget_note_calendar_medium
            )
            // As with the status path, the logged layout must mirror the condition used in the
            // RemoteViews constructor just above.
            WidgetLogger.logUpdate(
                context,
                "NoteCalendar",
                manager,
                appWidgetId,
                size.name,
                if (size == WidgetSize.MINI) R.layout.widget_note_calendar_small else R.layout.widget_note_calendar_medium,
                note = note
            )

            // A stored colour of 0 falls back to the default accent.
            val accent = resolveAccentColor(note.color)

            if (size == WidgetSize.MINI) {
                fillSmallContent(views, context, appWidgetId, note, stats, accent)
            } else {
                fillGridContent(views, context, appWidgetId, note, stats, accent)
            }

            return views
        }

        /**
         * Fills the MINI layout: icon, title and an optional goal bar. Tapping anywhere fires the
         * check-in or record action at once rather than opening the note.
         */
        fun fillSmallContent(
            views: RemoteViews,
            context: Context,
            appWidgetId: Int,
            note: CheckInNote,
            stats: NoteStats,
            accent: Int
        ) {
            views.setTextViewText(R.id.widget_calendar_emoji, if (note.icon.isBlank()) "📝" else note.icon)
            views.setTextViewText(R.id.widget_calendar_title, note.title)
            views.setTextColor(R.id.widget_calendar_title, Color.parseColor("#111111"))
            views.setOnClickPendingIntent(
                R.id.widget_calendar_root,
                WidgetIntents.actionIntent(
                    context,
                    appWidgetId,
                    note.noteId,
                    "note_calendar_widget",
                    if (note.isCheckIn) "checkin" else "record"
                )
            )

            // The goal comes from stats here, not from note.target as in the monthly widget.
            val goal = stats.goal
            if (goal != null && goal > 0) {
                // For example, 7 of a 20 goal gives 0.35, which becomes image level 3500 on the
                // 0–10000 drawable level scale. Counts above the goal are clamped to a full bar.
                val progress = (stats.monthCount / goal.toFloat()).coerceIn(0f, 1f)
                views.setViewVisibility(R.id.widget_small_progress_container, View.VISIBLE)
                views.setViewVisibility(R.id.widget_small_progress, View.VISIBLE)
                views.setInt(R.id.widget_small_progress, "setImageLevel", (progress * 10000f).roundToInt())
                views.setInt(R.id.widget_small_progress, "setColorFilter", accent)
            } else {
                // Both the container and the bar itself are hidden, so no empty track remains
                // visible when there is no positive goal.
                views.setViewVisibility(R.id.widget_small_progress_container, View.GONE)
                views.setViewVisibility(R.id.widget_small_progress, View.GONE)
            }
        }

        /**
         * Fills the calendar layout: header with today's count, an action label, and the 42-cell
         * grid. The action label and the root carry different intents.
         */
        fun fillGridContent(
            views: RemoteViews,
            context: Context,
            appWidgetId: Int,
            note: CheckInNote,
            stats: NoteStats,
            accent: Int
        ) {
            views.setTextViewText(R.id.widget_calendar_emoji, if (note.icon.isBlank()) "📝" else note.icon)
            views.setTextViewText(R.id.widget_calendar_title, note.title)
            views.setTextColor(R.id.widget_calendar_title, Color.parseColor("#111111"))
            views.setTextViewText(R.id.widget_today_value, stats.todayCount.toString())
            views.setTextViewText(R.id.widget_today_label, "今日")
            views.setTextColor(R.id.widget_today_value, accent)

            // The action text and its intent both depend on isCheckIn, so the label always matches
            // what the tap does.
            views.setTextViewText(R.id.widget_act_text, if (note.isCheckIn) "立即打卡" else "立即记录")
            views.setOnClickPendingIntent(
                R.id.widget_act_text,
                WidgetIntents.actionIntent(
                    context,
                    appWidgetId,
                    note.noteId,
                    "note_calendar_widget",
                    if (note.isCheckIn) "checkin" else "record"
                )
            )
            // A root tap on a check-in note only opens the app, while a record note opens straight
            // into that note in record mode.
            views.setOnClickPendingIntent(
                R.id.widget_calendar_root,
                if (note.isCheckIn) {
                    WidgetIntents.openApp(context, appWidgetId, "note_calendar_widget")
                } else {
                    WidgetIntents.noteIntent(context, appWidgetId, note.noteId, "note_calendar_widget", "record")
                }
            )

            // Each cell's label comes from the day entry at the same position. For example, index
            // 0 fills the first header column and index 7 fills row 0, cell 0.
            cellViewIds.forEachIndexed { index, viewId ->
                val day = stats.days[index]
                // Checked days get white text on the filled background. An unchecked today gets
                // the accent, and every other day is dark text on a transparent background.
                val textColor = if (day.checked) Color.WHITE else if (day.isToday) accent else Color.parseColor("#111111")
                views.setTextViewText(viewId, day.label)
                views.setTextColor(viewId, textColor)
                views.setInt(
                    viewId,
                    "setBackgroundResource",
                    if (day.checked) R.drawable.bg_widget_day_filled else android.R.color.transparent
                )
            }
        }

        /**
         * The MINI card holds only a short action word, with one tap target on the root. The
         * medium card adds a title, body and a separate action button.
         */
        fun buildStatusViews(
            context: Context,
            appWidgetId: Int,
            state: WidgetState,
            size: WidgetSize
        ): RemoteViews {
            if (size == WidgetSize.MINI) {
                val views = RemoteViews(context.packageName, R.layout.widget_note_status_small)
                // The when covers all three states, so adding a state to WidgetState makes this
                // branch fail to compile until the state is handled.
                val actionText = when (state) {
                    WidgetState.NO_SYNC_DATA -> "打开"
                    WidgetState.NOT_CONFIGURED -> "配置"
                    WidgetState.MISSING_NOTE -> "重选"
                }
                views.setTextViewText(R.id.widget_state_title, actionText)
                views.setOnClickPendingIntent(
                    R.id.widget_state_root,
                    if (state == WidgetState.NO_SYNC_DATA) {
                        WidgetIntents.openApp(context, appWidgetId, "note_calendar_widget")
                    } else {
                        WidgetIntents.configure(context, WidgetTarget.CALENDAR, appWidgetId)
                    }
                )
                return views
            }
            val views = RemoteViews(context.packageName, R.layout.widget_note_status_medium)
            when (state) {
                WidgetState.NO_SYNC_DATA -> {
                    views.setTextViewText(R.id.widget_state_title, "先打开 NoteMark")
                    views.setTextViewText(R.id.widget_state_body, "初始化小组件数据后再配置事件")
                    views.setTextViewText(R.id.widget_state_action, "打开 App")
                    views.setOnClickPendingIntent(R.id.widget_state_action, WidgetIntents.openApp(context, appWidgetId, "note_calendar_widget"))
                }
                WidgetState.NOT_CONFIGURED -> {
                    views.setTextViewText(R.id.widget_state_title, "点击配置选择事件")
                    views.setTextViewText(R.id.widget_state_body, "为这个小组件绑定一个要展示的快捷事件")
                    views.setTextViewText(R.id.widget_state_action, "去配置")
                    views.setOnClickPendingIntent(R.id.widget_state_action, WidgetIntents.configure(context, WidgetTarget.CALENDAR, appWidgetId))
                }
                WidgetState.MISSING_NOTE -> {
                    views.setTextViewText(R.id.widget_state_title, "原事件不可用")
                    views.setTextViewText(R.id.widget_state_body, "它可能已被删除或归档，请重新选择")
                    views.setTextViewText(R.id.widget_state_action, "重新选择")
                    views.setOnClickPendingIntent(R.id.widget_state_action, WidgetIntents.configure(context, WidgetTarget.CALENDAR, appWidgetId))
                }
            }
            // Unlike the monthly widget, the root tap here follows the same rule as the button, so
            // in the no-data state it also opens the app.
            views.setOnClickPendingIntent(
                R.id.widget_state_root,
                if (state == WidgetState.NO_SYNC_DATA) {
                    WidgetIntents.openApp(context, appWidgetId, "note_calendar_widget")
                } else {
                    WidgetIntents.configure(context, WidgetTarget.CALENDAR, appWidgetId)
                }
            )
            return views
        }

        /**
         * Absent options read as 0, so a widget with no reported size is treated as MINI.
         */
        fun getWidgetSize(manager: AppWidgetManager, appWidgetId: Int): WidgetSize {
            val options = manager.getAppWidgetOptions(appWidgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            
            // Using the larger of min and max means the widget is classed by the most space it may
            // be given.
            val width = maxOf(minWidth, maxWidth)
            val height = maxOf(minHeight, maxHeight)
            
            // A widget is MINI only when both sides are below 120. For example, 110×110 is MINI,
            // while 110×200 is SMALL, which selects the calendar grid.
            return if (width < 120 && height < 120) {
                WidgetSize.MINI
            } else {
                WidgetSize.SMALL
            }
        }

        /**
         * Zero is treated as no colour set, so a note can never use fully transparent black as its
         * accent.
         */
        fun resolveAccentColor(color: Int): Int {
            return if (color == 0) Color.parseColor("#00C2FF") else color
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    /**
     * Removes each deleted widget's stored note binding under the calendar target only.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { WidgetPrefs.clear(context, WidgetTarget.CALENDAR, it) }
    }

    /**
     * A resize can move the widget between MINI and SMALL, which changes the layout, so the whole
     * view is rebuilt.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        WidgetLogger.log("NoteCalendar", "optionsChanged", appWidgetManager, appWidgetId)
        updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
    }
}
