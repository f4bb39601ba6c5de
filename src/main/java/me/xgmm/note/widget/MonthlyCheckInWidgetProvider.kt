/*
 * Renders a home-screen widget that shows one chosen note's monthly check-in figures, or a status
 * card when it cannot. Each update resolves the note bound to the widget id through WidgetPrefs.
 * If there is no stored data, no binding or no matching note, it builds a status layout. Otherwise
 * it loads the note's stats and fills a wide or narrow layout, chosen from the widget's current
 * minimum width. Resizing triggers a full rebuild, because the layout choice depends on the size.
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
import widgetsupport.NoteDataStore
import widgetsupport.WidgetIntents
import widgetsupport.WidgetPrefs
import widgetsupport.WidgetState
import widgetsupport.WidgetTarget

class MonthlyCheckInWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * View ids of the ten goal-progress segments in the wide layout, in left-to-right fill
         * order. The segment count sets the resolution of the progress bar, so adding an id here
         * changes how many segments light for the same progress.
         */
        private val goalSegmentIds = intArrayOf(
            R.id.widget_day_0,
            R.id.widget_day_1,
            R.id.widget_day_2,
            R.id.widget_day_3,
            R.id.widget_day_4,
            R.id.widget_day_5,
            R.id.widget_day_6,
            R.id.widget_day_7,
            R.id.widget_day_8,
            R.id.widget_day_9
        )

        /**
         * Builds fresh RemoteViews for each id and pushes them one at a time, so every listed
         * widget is fully replaced rather than partially updated.
         */
        fun updateWidgets(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
            appWidgetIds.forEach { appWidgetId ->
                manager.updateAppWidget(appWidgetId, buildWidgetViews(context, manager, appWidgetId))
            }
        }

        /**
         * Returns a complete view tree for one widget instance. The status check runs first, and
         * the content layouts are built only for a bound note that still exists.
         */
        fun buildWidgetViews(context: Context, manager: AppWidgetManager, appWidgetId: Int): RemoteViews {
            val noteId = WidgetPrefs.noteId(context, WidgetTarget.MONTHLY, appWidgetId)
            // Order matters here: an empty note store wins over a missing binding, so an
            // unconfigured widget on a device with no stored notes shows the open-app card, not
            // the configure card.
            val state = when {
                NoteDataStore.notes(context).isEmpty() -> WidgetState.NO_SYNC_DATA
                noteId == null -> WidgetState.NOT_CONFIGURED
                NoteDataStore.findNote(context, noteId) == null -> WidgetState.MISSING_NOTE
                else -> null
            }
            if (state != null) {
                return buildStatusViews(context, appWidgetId, state)
            }

            // The non-null assertions rely on the when above, which has already ruled out a null
            // id and an unknown note on this path.
            val note = NoteDataStore.findNote(context, noteId!!)!!
            val stats = NoteDataStore.statsFor(context, note)
            // A missing width option reads as 0 and so selects the narrow layout.
            val wide = isWideWidget(manager, appWidgetId)
            val views = RemoteViews(context.packageName, if (wide) R.layout.widget_monthly_wide else R.layout.widget_monthly_narrow)
            // A note colour of 0 means no colour is set, so the fixed blue is used as the accent.
            val accent = if (note.color == 0) Color.parseColor("#00C2FF") else note.color
            val muted = Color.parseColor("#888888")

            // The whole widget opens the note itself, with the mode chosen by whether the note is
            // a check-in or a record note.
            views.setOnClickPendingIntent(
                R.id.widget_root,
                WidgetIntents.noteIntent(context, appWidgetId, note.noteId, "monthly_widget", if (note.isCheckIn) "checkin" else "record")
            )

            if (wide) {
                views.setTextViewText(R.id.widget_event_name, note.title)
                views.setTextViewText(R.id.widget_main_value, stats.totalCount.toString())
                views.setTextViewText(R.id.widget_period_label, NoteDataStore.monthTitle())
                views.setTextViewText(R.id.widget_streak_label, NoteDataStore.streakLabel(note))
                views.setTextColor(R.id.widget_main_value, accent)
                // The goal row appears only for a positive target. A null or zero target hides it,
                // which also avoids dividing by zero below.
                if (note.target != null && note.target > 0) {
                    views.setViewVisibility(R.id.widget_goal_row, View.VISIBLE)
                    views.setTextViewText(R.id.widget_goal_badge, "${stats.monthCount}/${note.target} ${NoteDataStore.unitLabel(note)}")
                    // Number of segments to highlight, proportional to progress towards the goal
                    val litCount = ((stats.monthCount / note.target.toFloat()).coerceIn(0f, 1f) * goalSegmentIds.size).roundToInt()
                    // For example, monthCount 7 and target 20 give 0.35 × 10 = 3.5, which rounds
                    // to 4. Segments 0–3 then take the accent and 4–9 take the light grey. A count
                    // of 25 against 20 is clamped to 1 and lights all ten segments.
                    goalSegmentIds.forEachIndexed { index, viewId ->
                        val color = if (index < litCount) accent else Color.parseColor("#D9DDE3")
                        views.setInt(viewId, "setColorFilter", color)
                    }
                } else {
                    // With no goal, the segment colours are left as they are because the whole row
                    // is hidden.
                    views.setViewVisibility(R.id.widget_goal_row, View.GONE)
                }
                views.setTextColor(R.id.widget_period_label, accent)
                views.setTextColor(R.id.widget_goal_badge, accent)
                views.setTextColor(R.id.widget_streak_label, muted)
            } else {
                // The narrow layout uses a fallback emoji when the note has no icon. Its secondary
                // figure is today's count, not the monthly count.
                views.setTextViewText(R.id.widget_emoji_compact, if (note.icon.isBlank()) "📝" else note.icon)
                views.setTextViewText(R.id.widget_event_name_compact, note.title)
                views.setTextViewText(R.id.widget_main_value, stats.totalCount.toString())
                views.setTextViewText(R.id.widget_main_unit_compact, "次")
                views.setTextViewText(R.id.widget_period_label_compact, "今日")
                views.setTextViewText(R.id.widget_week_value_compact, stats.todayCount.toString())
                views.setTextColor(R.id.widget_main_value, accent)
                views.setTextColor(R.id.widget_week_value_compact, accent)
                views.setTextColor(R.id.widget_period_label_compact, muted)

                views.setImageViewResource(
                    R.id.widget_act_icon_compact,
                    if (note.isCheckIn) R.drawable.ic_widget_action_checkin else R.drawable.ic_widget_action_plus
                )
                // Only the narrow layout has a separate action button. It fires the action intent
                // directly, while a tap elsewhere still opens the note through the root intent.
                views.setOnClickPendingIntent(
                    R.id.widget_act_button_compact,
                    WidgetIntents.actionIntent(context, appWidgetId, note.noteId, "monthly_widget", if (note.isCheckIn) "checkin" else "record")
                )
                // With a positive goal, the badge combines the streak with month-count/target and
                // the unit. Without one, it shows a fixed monthly-summary caption.
                views.setTextViewText(
                    R.id.widget_goal_badge_compact,
                    if (note.target != null && note.target > 0) {
                        "${NoteDataStore.streakLabel(note)} ${stats.monthCount}/${note.target} ${NoteDataStore.unitLabel(note)}"
                    } else {
                        "本月统计"
                    }
                )
                views.setTextColor(R.id.widget_goal_badge_compact, muted)
            }

            return views
        }

        /**
         * Builds the single medium status card for the three non-content states. Each state sets
         * its own title, body and action target.
         */
        fun buildStatusViews(context: Context, appWidgetId: Int, state: WidgetState): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_note_status_medium)
            when (state) {
                WidgetState.NO_SYNC_DATA -> {
                    views.setTextViewText(R.id.widget_state_title, "先打开 NoteMark")
                    views.setTextViewText(R.id.widget_state_body, "初始化月度统计数据后再配置事件")
                    views.setTextViewText(R.id.widget_state_action, "打开 App")
                    views.setOnClickPendingIntent(R.id.widget_state_action, WidgetIntents.openApp(context, appWidgetId, "monthly_widget"))
                }
                WidgetState.NOT_CONFIGURED -> {
                    views.setTextViewText(R.id.widget_state_title, "点击配置选择事件")
                    views.setTextViewText(R.id.widget_state_body, "为这个统计卡片绑定一个要展示的事件")
                    views.setTextViewText(R.id.widget_state_action, "去配置")
                    views.setOnClickPendingIntent(R.id.widget_state_action, WidgetIntents.configure(context, WidgetTarget.MONTHLY, appWidgetId))
                }
                WidgetState.MISSING_NOTE -> {
                    views.setTextViewText(R.id.widget_state_title, "原事件不可用")
                    views.setTextViewText(R.id.widget_state_body, "它可能已被删除或归档，请重新选择")
                    views.setTextViewText(R.id.widget_state_action, "重新选择")
                    views.setOnClickPendingIntent(R.id.widget_state_action, WidgetIntents.configure(context, WidgetTarget.MONTHLY, appWidgetId))
                }
            }
            // Set after the per-state button, so a tap anywhere outside the button opens
            // configuration in every state, including NO_SYNC_DATA, whose button opens the app
            // instead.
            views.setOnClickPendingIntent(R.id.widget_state_root, WidgetIntents.configure(context, WidgetTarget.MONTHLY, appWidgetId))
            return views
        }

        /**
         * The layout switches at a reported minimum width of 180 dp. For example, 179 gives the
         * narrow layout and 180 gives the wide one.
         */
        fun isWideWidget(manager: AppWidgetManager, appWidgetId: Int): Boolean {
            val width = manager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            return width >= 180
        }
    }

    /**
     * The system's periodic or requested updates take the same path as every other refresh.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    /**
     * Removes the stored note binding for each deleted widget, so no binding lingers for a widget
     * that no longer exists.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { WidgetPrefs.clear(context, WidgetTarget.MONTHLY, it) }
    }

    /**
     * A resize can cross the 180 dp threshold, so the widget is rebuilt to pick the matching
     * layout.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
    }
}
