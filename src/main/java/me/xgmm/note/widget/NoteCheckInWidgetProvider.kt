/*
 * Renders a home-screen widget that shows one note's check-in or record activity, picking a layout
 * by the widget's current size. The platform callbacks all funnel into updateWidgets, which calls
 * buildViews once per widget id and pushes the result to AppWidgetManager. buildViews first looks
 * up the bound note id and the size class, and shows an error layout if sync data, configuration
 * or the note is absent. Otherwise it loads the note and its stats, then binds only the views that
 * the chosen layout contains. Deleting a widget clears its stored note binding.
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

/**
 * Keeps no instance state: each callback reads stored prefs and note data afresh, so every redraw
 * reflects the current store.
 */
class NoteCheckInWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // A resize can cross a size threshold in resolveSize, so the widget is rebuilt and may
        // switch to a different layout.
        WidgetLogger.log(PROVIDER, "optionsChanged", appWidgetManager, appWidgetId)
        updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drops the per-widget note binding for each removed id, so stored prefs do not outlive
        // the widget.
        appWidgetIds.forEach { WidgetPrefs.clear(context, WidgetTarget.NOTE, it) }
    }

    companion object {
        private const val PROVIDER = "NoteCheckIn"
        /**
         * Weekday slots from Monday to Sunday. The index into this array is the index into
         * stats.weekly, so weekly needs at least seven entries in this order.
         */
        private val textIds = intArrayOf(
            R.id.textMonday,
            R.id.textTuesday,
            R.id.textWednesday,
            R.id.textThursday,
            R.id.textFriday,
            R.id.textSaturday,
            R.id.textSunday,
        )
        /**
         * Matches textIds index for index; the small layout tints the icon at the same position as
         * its count text.
         */
        private val iconIds = intArrayOf(
            R.id.iconMonday,
            R.id.iconTuesday,
            R.id.iconWednesday,
            R.id.iconThursday,
            R.id.iconFriday,
            R.id.iconSaturday,
            R.id.iconSunday,
        )
        /**
         * Ten goal-progress cells for the large layout; the number of lit cells is a fraction of
         * this array's size.
         */
        private val progressIds = intArrayOf(
            R.id.progress1,
            R.id.progress2,
            R.id.progress3,
            R.id.progress4,
            R.id.progress5,
            R.id.progress6,
            R.id.progress7,
            R.id.progress8,
            R.id.progress9,
            R.id.progress10,
        )

        /**
         * Each id is built and pushed on its own, so a resize that updates a single id leaves the
         * others untouched.
         */
        fun updateWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            for (appWidgetId in appWidgetIds) {
                WidgetLogger.log(PROVIDER, "update", appWidgetManager, appWidgetId)
                val views = buildViews(context, appWidgetManager, appWidgetId)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }

        /**
         * The order matters: the size class picks the layout, a non-null state short-circuits to
         * an error view, and the binding steps below each check layoutId so they only touch views
         * that exist in that layout.
         */
        fun buildViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
            val noteId = WidgetPrefs.noteId(context, WidgetTarget.NOTE, appWidgetId)
            val size = resolveSize(appWidgetManager, appWidgetId)
            // Empty note data is checked first, so a widget that is also unconfigured still
            // reports NO_SYNC_DATA. Only when all three checks pass is state null.
            val state = when {
                NoteDataStore.notes(context).isEmpty() -> WidgetState.NO_SYNC_DATA
                noteId == null -> WidgetState.NOT_CONFIGURED
                NoteDataStore.findNote(context, noteId) == null -> WidgetState.MISSING_NOTE
                else -> null
            }
            if (state != null) {
                // Computed here only so the log entry matches the layout that buildErrorViews will
                // pick from the same size.
                val layoutId = if (size == WidgetSize.MINI) R.layout.widget_note_checkin_error_mini else R.layout.widget_note_checkin_error
                WidgetLogger.logUpdate(context, PROVIDER, appWidgetManager, appWidgetId, size.name, layoutId, state = state)
                return buildErrorViews(context, appWidgetId, state, size)
            }
            // Both assertions hold because a null state means noteId was non-null and findNote
            // found the note in the check above.
            val note = NoteDataStore.findNote(context, noteId!!)!!
            val stats = NoteDataStore.statsFor(context, note)
            val layoutId = when (size) {
                WidgetSize.MINI -> R.layout.widget_note_checkin_mini
                WidgetSize.COMPACT -> R.layout.widget_note_checkin_compact
                WidgetSize.SMALL -> R.layout.widget_note_checkin_small
                WidgetSize.MEDIUM -> R.layout.widget_note_checkin_medium
                WidgetSize.LARGE -> R.layout.widget_note_checkin_large
            }
            WidgetLogger.logUpdate(context, PROVIDER, appWidgetManager, appWidgetId, size.name, layoutId, note)
            val views = RemoteViews(context.packageName, layoutId)
            val color = resolveColor(note.color)
            // Grey is used for secondary text and zero counts, and the light tint for inactive
            // cells and icons, across all the layouts below.
            val secondary = Color.parseColor("#888888")
            val inactive = Color.parseColor("#D9DDE3")
            // The mini layout has its own compact set of views, so it skips the title, subtitle
            // and button binding used by the other four layouts.
            if (layoutId == R.layout.widget_note_checkin_mini) {
                bindMiniLayout(views, context, appWidgetId, note, stats, color)
            } else {
                views.setTextViewText(R.id.emoji, note.icon.ifBlank { "📝" })
                views.setTextViewText(R.id.title, note.title)
                views.setTextColor(R.id.title, Color.parseColor("#111111"))
                val last = stats.lastTime
                // Compact always shows the bare time. Small shows the bare time only for check-in
                // notes and adds a prefix for record notes. Medium and large always add a prefix.
                // With no last time, compact gets the short "not yet" text and the others the
                // longer one.
                val subtitle = if (last != null) {
                    if (layoutId == R.layout.widget_note_checkin_compact) NoteDataStore.formatTime(last)
                    else if (layoutId == R.layout.widget_note_checkin_small && note.isCheckIn) NoteDataStore.formatTime(last)
                    else "${if (note.isCheckIn) "最近打卡" else "最近记录"} ${NoteDataStore.formatTime(last)}"
                } else if (layoutId == R.layout.widget_note_checkin_compact) {
                    if (note.isCheckIn) "未打卡" else "未记录"
                } else {
                    if (note.isCheckIn) "还未开始打卡" else "还未开始记录"
                }
                views.setTextViewText(R.id.subtitle, subtitle)
                views.setTextColor(R.id.subtitle, secondary)
                // The button runs the check-in or record action directly. A tap elsewhere opens
                // the app for check-in notes, but opens the note's record screen for record notes.
                views.setTextViewText(R.id.clickHere, if (note.isCheckIn) "立即打卡" else "立即记录")
                views.setOnClickPendingIntent(
                    R.id.clickHere,
                    WidgetIntents.actionIntent(context, appWidgetId, note.noteId, "note_widget", if (note.isCheckIn) "checkin" else "record"),
                )
                views.setOnClickPendingIntent(
                    R.id.clickArea,
                    if (note.isCheckIn) WidgetIntents.openApp(context, appWidgetId, "note_widget")
                    else WidgetIntents.noteIntent(context, appWidgetId, note.noteId, "note_widget", "record"),
                )
            }
            // Medium shows numeric weekday counts. A count above zero takes the note color, so 0
            // shows as blank grey text (see formatCount).
            if (layoutId == R.layout.widget_note_checkin_medium) {
                textIds.forEachIndexed { index, id ->
                    val value = stats.weekly[index]
                    views.setTextViewText(id, formatCount(value))
                    views.setTextColor(id, if (value > 0) color else secondary)
                }
            } else if (layoutId == R.layout.widget_note_checkin_small) {
                // Small pairs each count with a tinted icon, which bindCountCell styles.
                textIds.forEachIndexed { index, id ->
                    bindCountCell(views, id, iconIds[index], stats.weekly[index], color, inactive, secondary)
                }
            } else if (layoutId != R.layout.widget_note_checkin_compact && layoutId != R.layout.widget_note_checkin_mini) {
                // Only the large layout reaches this branch. Each weekday slot is colour-filtered:
                // note color if it has any entry that day, inactive otherwise.
                textIds.forEachIndexed { index, id ->
                    views.setInt(id, "setColorFilter", if (stats.weekly[index] > 0) color else inactive)
                }
            }
            // Today's count is shown only in medium and large; mini binds it in bindMiniLayout and
            // small and compact omit it.
            if (layoutId != R.layout.widget_note_checkin_small &&
                layoutId != R.layout.widget_note_checkin_compact &&
                layoutId != R.layout.widget_note_checkin_mini
            ) {
                views.setTextViewText(R.id.todayNum, stats.todayCount.toString())
                views.setTextViewText(R.id.todayLabel, "今日")
                views.setTextColor(R.id.todayNum, color)
            }
            // The goal row appears only when a positive goal exists, so a null or zero goal never
            // divides by zero below.
            if (layoutId == R.layout.widget_note_checkin_large) {
                val goal = stats.goal
                if (goal != null && goal > 0) {
                    views.setViewVisibility(R.id.goalRow, View.VISIBLE)
                    views.setTextViewText(R.id.goalMonth, NoteDataStore.monthTitle())
                    views.setTextViewText(R.id.goalProgress, "${stats.monthCount}/$goal ${NoteDataStore.unitLabel(note)}")
                    // The ratio is capped at 1 before scaling to ten cells. Example: monthCount 7,
                    // goal 20 gives 0.35 × 10 = 3.5, which rounds to 4 lit cells. A count above
                    // the goal lights all 10.
                    val activeCells = ((stats.monthCount.toFloat() / goal).coerceIn(0f, 1f) * progressIds.size).roundToInt()
                    progressIds.forEachIndexed { index, id ->
                        views.setInt(id, "setColorFilter", if (index < activeCells) color else inactive)
                    }
                } else {
                    views.setViewVisibility(R.id.goalRow, View.GONE)
                }
                views.setTextViewText(R.id.monthCount, "本月 ${stats.monthCount} 次")
                views.setTextColor(R.id.monthCount, secondary)
            }
            return views
        }

        /**
         * Mini gets a one-word label and a single tap target. The full error layout shows a title,
         * a message and an action button.
         */
        fun buildErrorViews(
            context: Context,
            appWidgetId: Int,
            state: WidgetState,
            size: WidgetSize,
        ): RemoteViews {
            if (size == WidgetSize.MINI) {
                val views = RemoteViews(context.packageName, R.layout.widget_note_checkin_error_mini)
                views.setTextViewText(
                    R.id.errorTitle,
                    when (state) {
                        WidgetState.NO_SYNC_DATA -> "打开"
                        WidgetState.NOT_CONFIGURED -> "配置"
                        WidgetState.MISSING_NOTE -> "重选"
                    },
                )
                // Without sync data, a tap opens the app. The other two states lead to the
                // configuration screen for this widget id.
                views.setOnClickPendingIntent(
                    R.id.errorRoot,
                    if (state == WidgetState.NO_SYNC_DATA) {
                        WidgetIntents.openApp(context, appWidgetId, "note_widget")
                    } else {
                        WidgetIntents.configure(context, WidgetTarget.NOTE, appWidgetId)
                    },
                )
                return views
            }
            val views = RemoteViews(context.packageName, R.layout.widget_note_checkin_error)
            when (state) {
                WidgetState.NO_SYNC_DATA -> {
                    views.setTextViewText(R.id.errorTitle, "先打开 NoteMark")
                    views.setTextViewText(R.id.errorMessage, "初始化小组件数据后再配置事件")
                    views.setTextViewText(R.id.errorAction, "打开 App")
                    views.setOnClickPendingIntent(R.id.errorAction, WidgetIntents.openApp(context, appWidgetId, "note_widget"))
                }
                WidgetState.NOT_CONFIGURED -> {
                    views.setTextViewText(R.id.errorTitle, "点击配置选择事件")
                    views.setTextViewText(R.id.errorMessage, "为这个小组件绑定一个要展示的打卡事件")
                    views.setTextViewText(R.id.errorAction, "去配置")
                    views.setOnClickPendingIntent(R.id.errorAction, WidgetIntents.configure(context, WidgetTarget.NOTE, appWidgetId))
                }
                WidgetState.MISSING_NOTE -> {
                    views.setTextViewText(R.id.errorTitle, "原事件不可用")
                    views.setTextViewText(R.id.errorMessage, "它可能已被删除或归档，请重新选择")
                    views.setTextViewText(R.id.errorAction, "重新选择")
                    views.setOnClickPendingIntent(R.id.errorAction, WidgetIntents.configure(context, WidgetTarget.NOTE, appWidgetId))
                }
            }
            // The whole error area always opens configuration, even in NO_SYNC_DATA where only the
            // button opens the app.
            views.setOnClickPendingIntent(R.id.errorRoot, WidgetIntents.configure(context, WidgetTarget.NOTE, appWidgetId))
            return views
        }

        /**
         * Binds the mini layout only: title, today's count and a monthly goal trophy, with both
         * tap targets running the note's action.
         */
        fun bindMiniLayout(
            views: RemoteViews,
            context: Context,
            appWidgetId: Int,
            note: CheckInNote,
            stats: NoteStats,
            color: Int,
        ) {
            views.setTextViewText(R.id.title, note.title)
            views.setTextViewText(R.id.todayNum, stats.todayCount.toString())
            views.setTextViewText(R.id.todayLabel, "今日")
            views.setTextColor(R.id.todayNum, color)
            views.setOnClickPendingIntent(
                R.id.clickArea,
                WidgetIntents.actionIntent(context, appWidgetId, note.noteId, "note_widget", if (note.isCheckIn) "checkin" else "record"),
            )
            // The streak area runs the same check-in or record action as the main area, so either
            // region of the tiny widget triggers it.
            views.setOnClickPendingIntent(
                R.id.streakArea,
                WidgetIntents.actionIntent(context, appWidgetId, note.noteId, "note_widget", if (note.isCheckIn) "checkin" else "record"),
            )
            views.setImageViewResource(
                R.id.actionIcon,
                if (note.isCheckIn) R.drawable.ic_widget_checkin else R.drawable.ic_widget_record,
            )
            // With no positive goal, both trophy views are hidden, so a stale trophy does not
            // remain from an earlier render.
            val goal = stats.goal
            if (goal != null && goal > 0) {
                views.setViewVisibility(R.id.trophyIcon, View.VISIBLE)
                views.setViewVisibility(R.id.trophyProgressOverlay, View.VISIBLE)
                val progress = (stats.monthCount.toFloat() / goal).coerceIn(0f, 1f)
                // The ratio is scaled to the 0–10000 drawable level range. Example: monthCount 7
                // and goal 20 give 0.35, which becomes level 3500.
                views.setInt(R.id.trophyProgressOverlay, "setImageLevel", (progress * 10000).roundToInt())
                views.setInt(R.id.trophyProgressOverlay, "setColorFilter", color)
            } else {
                views.setViewVisibility(R.id.trophyIcon, View.GONE)
                views.setViewVisibility(R.id.trophyProgressOverlay, View.GONE)
            }
        }

        /**
         * Styles one weekday cell of the small layout; any count above zero counts as done.
         */
        fun bindCountCell(
            views: RemoteViews,
            textId: Int,
            iconId: Int,
            value: Int,
            active: Int,
            inactive: Int,
            secondary: Int,
        ) {
            views.setTextViewText(textId, formatCount(value))
            val done = value > 0
            // Done cells get white text over an icon in the note color; empty cells get grey text
            // over the inactive tint.
            views.setTextColor(textId, if (done) Color.WHITE else secondary)
            views.setInt(iconId, "setColorFilter", if (done) active else inactive)
        }

        /**
         * Fits the count into a small cell. For example, 12 gives "9+", 3 gives "3", and 0 or a
         * negative value gives an empty string.
         */
        fun formatCount(value: Int): String =
            when {
                value > 9 -> "9+"
                value > 0 -> value.toString()
                else -> ""
            }

        // Picks the size class from the larger of the reported min/max dimensions (dp).
        fun resolveSize(appWidgetManager: AppWidgetManager, appWidgetId: Int): WidgetSize {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            val width = maxOf(minWidth, maxWidth)
            val height = maxOf(minHeight, maxHeight)
            // The first matching rule wins. Examples: 110×100 is MINI; 250×100 is COMPACT; 150×320
            // is LARGE; 250×180 is MEDIUM; 150×180 is SMALL. Height is checked before width, so
            // any widget shorter than 110 that is not MINI is COMPACT, whatever its width.
            return when {
                width < 120 && height < 120 -> WidgetSize.MINI
                height < 110 -> WidgetSize.COMPACT
                height >= 300 -> WidgetSize.LARGE
                width >= 200 -> WidgetSize.MEDIUM
                else -> WidgetSize.SMALL
            }
        }

        /**
         * A stored color of 0 is replaced by a fixed accent color; any other value is used as a
         * packed ARGB int as it stands.
         */
        fun resolveColor(value: Int): Int = if (value == 0) Color.parseColor("#00C2FF") else value
    }
}
