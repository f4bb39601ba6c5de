/*
 * Renders a home-screen widget that shows, for up to five or seven notes, a row with the note's
 * title and seven day cells holding daily check-in counts. Both `onUpdate` and a resize go to
 * `updateWidgets`, which builds a fresh `RemoteViews` for each widget id and pushes it to
 * `AppWidgetManager`. `buildRemoteViews` picks the narrow or wide layout from the widget's
 * reported minimum size and loads entries from `NoteDataStore`. When there are no entries it shows
 * an empty-state layout; otherwise it fills the header total and one row per entry. The static id
 * tables map row and column indexes to view ids in the two layouts.
 */
package me.xgmm.note.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import widgetsupport.NoteDataStore
import widgetsupport.WidgetIntents
import me.xgmm.note.R

class WeeklyReportWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // A resize rebuilds only this widget, so the switch between the narrow and wide layout
        // happens as soon as the size crosses the threshold.
        updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    companion object {
        /**
         * The narrow layout has five rows; position in these arrays is the entry index used in
         * `buildRemoteViews`.
         */
        private val narrowRowIds = intArrayOf(
            R.id.report_row_1,
            R.id.report_row_2,
            R.id.report_row_3,
            R.id.report_row_4,
            R.id.report_row_5
        )
        private val narrowTitleIds = intArrayOf(
            R.id.report_title_1,
            R.id.report_title_2,
            R.id.report_title_3,
            R.id.report_title_4,
            R.id.report_title_5
        )
        /**
         * The narrow tables are indexed [row][column], with five rows of seven day cells. This
         * table and `narrowDayImageIds` must stay aligned, because each text cell is paired with
         * the image at the same indexes.
         */
        private val narrowDayTextIds = arrayOf(
            intArrayOf(R.id.day_icon_1, R.id.day_icon_2, R.id.day_icon_3, R.id.day_icon_4, R.id.day_icon_5, R.id.day_icon_6, R.id.day_icon_7),
            intArrayOf(R.id.day_icon_8, R.id.day_icon_9, R.id.day_icon_10, R.id.day_icon_11, R.id.day_icon_12, R.id.day_icon_13, R.id.day_icon_14),
            intArrayOf(R.id.day_icon_15, R.id.day_icon_16, R.id.day_icon_17, R.id.day_icon_18, R.id.day_icon_19, R.id.day_icon_20, R.id.day_icon_21),
            intArrayOf(R.id.day_icon_22, R.id.day_icon_23, R.id.day_icon_24, R.id.day_icon_25, R.id.day_icon_26, R.id.day_icon_27, R.id.day_icon_28),
            intArrayOf(R.id.day_icon_29, R.id.day_icon_30, R.id.day_icon_31, R.id.day_icon_32, R.id.day_icon_33, R.id.day_icon_34, R.id.day_icon_35)
        )
        private val narrowDayImageIds = arrayOf(
            intArrayOf(R.id.day_art_1, R.id.day_art_2, R.id.day_art_3, R.id.day_art_4, R.id.day_art_5, R.id.day_art_6, R.id.day_art_7),
            intArrayOf(R.id.day_art_8, R.id.day_art_9, R.id.day_art_10, R.id.day_art_11, R.id.day_art_12, R.id.day_art_13, R.id.day_art_14),
            intArrayOf(R.id.day_art_15, R.id.day_art_16, R.id.day_art_17, R.id.day_art_18, R.id.day_art_19, R.id.day_art_20, R.id.day_art_21),
            intArrayOf(R.id.day_art_22, R.id.day_art_23, R.id.day_art_24, R.id.day_art_25, R.id.day_art_26, R.id.day_art_27, R.id.day_art_28),
            intArrayOf(R.id.day_art_29, R.id.day_art_30, R.id.day_art_31, R.id.day_art_32, R.id.day_art_33, R.id.day_art_34, R.id.day_art_35)
        )
        /**
         * The wide layout has seven rows. Only the wide layout has the per-row click and icon
         * views, so the narrow path passes null for those.
         */
        private val wideRowIds = intArrayOf(
            R.id.row_1, R.id.row_2, R.id.row_3, R.id.row_4, R.id.row_5, R.id.row_6, R.id.row_7
        )
        private val wideTitleIds = intArrayOf(
            R.id.title_1, R.id.title_2, R.id.title_3, R.id.title_4, R.id.title_5, R.id.title_6, R.id.title_7
        )
        private val wideClickIds = intArrayOf(
            R.id.click_1, R.id.click_2, R.id.click_3, R.id.click_4, R.id.click_5, R.id.click_6, R.id.click_7
        )
        private val wideIconIds = intArrayOf(
            R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7
        )
        /**
         * Wide day cells, seven rows by seven columns, paired index-for-index with
         * `wideDayImageIds`.
         */
        private val wideDayTextIds = arrayOf(
            intArrayOf(R.id.cell_1_1, R.id.cell_1_2, R.id.cell_1_3, R.id.cell_1_4, R.id.cell_1_5, R.id.cell_1_6, R.id.cell_1_7),
            intArrayOf(R.id.cell_2_1, R.id.cell_2_2, R.id.cell_2_3, R.id.cell_2_4, R.id.cell_2_5, R.id.cell_2_6, R.id.cell_2_7),
            intArrayOf(R.id.cell_3_1, R.id.cell_3_2, R.id.cell_3_3, R.id.cell_3_4, R.id.cell_3_5, R.id.cell_3_6, R.id.cell_3_7),
            intArrayOf(R.id.cell_4_1, R.id.cell_4_2, R.id.cell_4_3, R.id.cell_4_4, R.id.cell_4_5, R.id.cell_4_6, R.id.cell_4_7),
            intArrayOf(R.id.cell_5_1, R.id.cell_5_2, R.id.cell_5_3, R.id.cell_5_4, R.id.cell_5_5, R.id.cell_5_6, R.id.cell_5_7),
            intArrayOf(R.id.cell_6_1, R.id.cell_6_2, R.id.cell_6_3, R.id.cell_6_4, R.id.cell_6_5, R.id.cell_6_6, R.id.cell_6_7),
            intArrayOf(R.id.cell_7_1, R.id.cell_7_2, R.id.cell_7_3, R.id.cell_7_4, R.id.cell_7_5, R.id.cell_7_6, R.id.cell_7_7)
        )
        private val wideDayImageIds = arrayOf(
            intArrayOf(R.id.cell_art_1_1, R.id.cell_art_1_2, R.id.cell_art_1_3, R.id.cell_art_1_4, R.id.cell_art_1_5, R.id.cell_art_1_6, R.id.cell_art_1_7),
            intArrayOf(R.id.cell_art_2_1, R.id.cell_art_2_2, R.id.cell_art_2_3, R.id.cell_art_2_4, R.id.cell_art_2_5, R.id.cell_art_2_6, R.id.cell_art_2_7),
            intArrayOf(R.id.cell_art_3_1, R.id.cell_art_3_2, R.id.cell_art_3_3, R.id.cell_art_3_4, R.id.cell_art_3_5, R.id.cell_art_3_6, R.id.cell_art_3_7),
            intArrayOf(R.id.cell_art_4_1, R.id.cell_art_4_2, R.id.cell_art_4_3, R.id.cell_art_4_4, R.id.cell_art_4_5, R.id.cell_art_4_6, R.id.cell_art_4_7),
            intArrayOf(R.id.cell_art_5_1, R.id.cell_art_5_2, R.id.cell_art_5_3, R.id.cell_art_5_4, R.id.cell_art_5_5, R.id.cell_art_5_6, R.id.cell_art_5_7),
            intArrayOf(R.id.cell_art_6_1, R.id.cell_art_6_2, R.id.cell_art_6_3, R.id.cell_art_6_4, R.id.cell_art_6_5, R.id.cell_art_6_6, R.id.cell_art_6_7),
            intArrayOf(R.id.cell_art_7_1, R.id.cell_art_7_2, R.id.cell_art_7_3, R.id.cell_art_7_4, R.id.cell_art_7_5, R.id.cell_art_7_6, R.id.cell_art_7_7)
        )

        /**
         * Rebuilds every given widget from scratch, and an empty id array does nothing. The
         * `WidgetUpdater` calls elsewhere presumably reach this.
         */
        fun updateWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            for (appWidgetId in appWidgetIds) {
                appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetManager, appWidgetId))
            }
        }

        private fun buildRemoteViews(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int): RemoteViews {
            // The wide check decides both how many entries are requested and which id tables and
            // layout are used, so these stay consistent.
            val isWide = isWideWidget(appWidgetManager, widgetId)
            val weekCount = if (isWide) 7 else 5
            // The loop below runs over the layout's rows, so entries past the row count are never
            // shown, and rows past the list end are hidden.
            val entries = NoteDataStore.loadWeekEntries(context, weekCount)

            // With no entries, both the section and the button open the app, and no report rows
            // are built.
            if (entries.isEmpty()) {
                return RemoteViews(context.packageName, R.layout.widget_weekly_empty).apply {
                    setTextViewText(R.id.empty_title, "先打开 NoteMark")
                    setTextViewText(R.id.empty_desc, "初始化后即可查看本周成绩单")
                    setTextViewText(R.id.btn_open_main_app, "打开 App")
                    setOnClickPendingIntent(R.id.widget_section_3, WidgetIntents.openApp(context, widgetId, "weekly_widget"))
                    setOnClickPendingIntent(R.id.btn_open_main_app, WidgetIntents.openApp(context, widgetId, "weekly_widget"))
                }
            }

            val layoutId = if (isWide) R.layout.appwidget_weekly_report_wide else R.layout.appwidget_weekly_report_narrow
            return RemoteViews(context.packageName, layoutId).apply {
                // The header total sums `count` over the loaded entries; for example, counts 3, 0
                // and 5 display as "8 次".
                val weekTotal = entries.sumOf { it.count }
                setTextViewText(R.id.report_week_title, "本周打卡")
                setTextViewText(R.id.report_week_total, "$weekTotal 次")
                setOnClickPendingIntent(R.id.report_hero, WidgetIntents.openApp(context, widgetId, "weekly_widget"))

                val rowIds = if (isWide) wideRowIds else narrowRowIds
                val titleIds = if (isWide) wideTitleIds else narrowTitleIds
                val dayTextIds = if (isWide) wideDayTextIds else narrowDayTextIds
                val dayImageIds = if (isWide) wideDayImageIds else narrowDayImageIds
                // Null in the narrow case makes the guard on the icon and click binding skip both,
                // since the narrow layout has no such views.
                val iconIds = if (isWide) wideIconIds else null
                val clickIds = if (isWide) wideClickIds else null

                // Grey tint and text used for days with no check-ins.
                val inactiveColor = Color.parseColor("#D9DDE3")
                val inactiveTextColor = Color.parseColor("#888888")

                // Example: three entries in the wide layout show rows 1–3 and set rows 4–7 to
                // GONE, because `getOrNull` returns null past the end.
                rowIds.forEachIndexed { index, rowId ->
                    val entry = entries.getOrNull(index)
                    if (entry == null) {
                        setViewVisibility(rowId, View.GONE)
                        return@forEachIndexed
                    }

                    // Visibility is set explicitly for filled rows, just as empty rows are set to
                    // GONE.
                    setViewVisibility(rowId, View.VISIBLE)
                    // A blank icon falls back to an emoji so the row never starts with empty
                    // text.
                    setTextViewText(titleIds[index], "${entry.note.icon.ifBlank { "📝" }} ${entry.note.title}")
                    // A note color of 0 is treated as unset and replaced by the default accent,
                    // which then tints the checked day cells.
                    val accentColor = if (entry.note.color == 0) Color.parseColor("#00C2FF") else entry.note.color
                    if (isWide && iconIds != null && clickIds != null) {
                        // `isCheckIn` selects both the calendar drawable and the action string
                        // ("checkin" or "record") sent with the tap intent.
                        setImageViewResource(iconIds[index], if (entry.note.isCheckIn) R.drawable.ic_widget_calendar_false else R.drawable.ic_widget_calendar_true)
                        setOnClickPendingIntent(
                            clickIds[index],
                            WidgetIntents.actionIntent(
                                context,
                                widgetId,
                                entry.note.noteId,
                                "weekly_widget",
                                if (entry.note.isCheckIn) "checkin" else "record"
                            )
                        )
                    }
                    // Walks the row's seven columns and reads `dailyCounts[colIndex]`, so every
                    // entry's `dailyCounts` must hold at least seven values or this throws.
                    dayTextIds[index].forEachIndexed { colIndex, dayTextId ->
                        bindDayCell(
                            views = this,
                            textId = dayTextId,
                            iconId = dayImageIds[index][colIndex],
                            count = entry.dailyCounts[colIndex],
                            activeColor = accentColor,
                            inactiveColor = inactiveColor,
                            inactiveTextColor = inactiveTextColor
                        )
                    }
                }
            }
        }

        // The larger layout is used once the widget is at least 300dp wide or 220dp tall.
        private fun isWideWidget(appWidgetManager: AppWidgetManager, widgetId: Int): Boolean {
            // A missing size key reads as 0 from the Bundle and counts as narrow. For example,
            // 250×180 dp gives the narrow layout, and 320×180 or 250×230 gives the wide one.
            val options = appWidgetManager.getAppWidgetOptions(widgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            return minWidth >= 300 || minHeight >= 220
        }

        /**
         * Any positive count marks the day as checked: white badge text and an icon tinted with
         * the note's accent. Otherwise the text is grey and the icon is tinted grey. The tint is
         * applied by calling `setColorFilter` on the image view through `setInt`.
         */
        private fun bindDayCell(
            views: RemoteViews,
            textId: Int,
            iconId: Int,
            count: Int,
            activeColor: Int,
            inactiveColor: Int,
            inactiveTextColor: Int
        ) {
            val checked = count > 0
            views.setTextViewText(textId, formatBadge(count))
            views.setTextColor(textId, if (checked) Color.WHITE else inactiveTextColor)
            views.setInt(iconId, "setColorFilter", if (checked) activeColor else inactiveColor)
        }

        /**
         * Keeps the badge to at most two characters: 12 gives "9+" and 4 gives "4". Zero or
         * negative counts give an empty string, so unchecked cells show no digit.
         */
        private fun formatBadge(count: Int): String = when {
            count > 9 -> "9+"
            count > 0 -> count.toString()
            else -> ""
        }
    }
}
