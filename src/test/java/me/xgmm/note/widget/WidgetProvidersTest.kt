/*
 * Drives each widget provider through Launcher: store the notes JSON, place a widget at a size,
 * bind it through WidgetPrefs, redraw, then read texts, tints and backgrounds from the rendered
 * view. The shared note Run has two entries at construction time and a goal of 4, so most
 * assertions expect 2 today and half the goal. Size cases resize the same widget and read it
 * again, relying on the options change to redraw. The current date matters only through the
 * weekday index and the day of the month.
 */
package me.xgmm.note.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.time.LocalDate
import me.xgmm.note.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import widgetsupport.NoteDataStore
import widgetsupport.WidgetPrefs
import widgetsupport.WidgetSize
import widgetsupport.WidgetTarget

@RunWith(RobolectricTestRunner::class)
class WidgetProvidersTest {
    private val context = Launcher.context
    /**
     * One timestamp is shared by all notes in a test, so every entry lands on today.
     */
    private val now = System.currentTimeMillis()
    /**
     * Used both as Run's stored colour and as the tint expected for days and segments with
     * entries.
     */
    private val green = -16744448
    /**
     * The tint expected for days and segments without entries.
     */
    private val grey = Color.parseColor("#D9DDE3")
    /**
     * Monday is 0 and Sunday is 6, matching the order of the day and segment lists.
     */
    private val weekday = LocalDate.now().dayOfWeek.value - 1
    /**
     * Two entries now against a target of 4: 2 of 4 is half, which the widgets show as 5 of 10
     * segments and a drawable level of 5000.
     */
    private val run = """{"id": 1, "title": "Run", "icon": "🏃", "color": $green, "checkIn": true, "target": 4, "unit": "km", "times": [$now, $now]}"""

    /**
     * Saving a binding only writes preferences, so refreshAll is needed afterwards to draw the
     * bound note.
     */
    private fun bound(provider: Class<out android.appwidget.AppWidgetProvider>, target: WidgetTarget, width: Int, height: Int): Int {
        val widgetId = Launcher.place(provider, width, height)
        WidgetPrefs.saveSelection(context, target, widgetId, 1)
        WidgetUpdater.refreshAll(context)
        return widgetId
    }

    private fun text(widgetId: Int, viewId: Int) = Launcher.view(widgetId).findViewById<TextView>(viewId).text.toString()

    @Test
    fun checkInWidgetShowsTodayTheWeekAndTheMonthGoal() {
        Launcher.storeNotes("[$run]")
        val widgetId = bound(NoteCheckInWidgetProvider::class.java, WidgetTarget.NOTE, 250, 200)
        val days = listOf(R.id.textMonday, R.id.textTuesday, R.id.textWednesday, R.id.textThursday, R.id.textFriday, R.id.textSaturday, R.id.textSunday)
        assertEquals("2", text(widgetId, R.id.todayNum))
        // Only today's column shows the count of 2; the other days show empty text.
        assertEquals(days.map { if (it == days[weekday]) "2" else "" }, days.map { text(widgetId, it) })
        assertEquals("立即打卡", text(widgetId, R.id.clickHere))

        // At 250x320 the check-in widget is LARGE, as the size test confirms, which adds the goal
        // and month lines.
        Launcher.resize(widgetId, 250, 320)
        assertEquals("2/4 km", text(widgetId, R.id.goalProgress))
        assertEquals("本月 2 次", text(widgetId, R.id.monthCount))
        // Only today's day dot takes the note colour; the rest stay grey.
        assertEquals(days.map { if (it == days[weekday]) green else grey }, days.map { Launcher.tint(widgetId, it) })
        val segments = listOf(R.id.progress1, R.id.progress2, R.id.progress3, R.id.progress4, R.id.progress5, R.id.progress6, R.id.progress7, R.id.progress8, R.id.progress9, R.id.progress10)
        // 2 of a target of 4 fills the first 5 of the 10 segments.
        assertEquals(List(5) { green } + List(5) { grey }, segments.map { Launcher.tint(widgetId, it) })
    }

    @Test
    fun calendarWidgetShowsTheGridAndTheMiniGoalLevel() {
        Launcher.storeNotes("[$run]")
        val widgetId = bound(NoteCalendarWidgetProvider::class.java, WidgetTarget.CALENDAR, 250, 250)
        assertEquals("2", text(widgetId, R.id.widget_today_value))
        assertEquals("一", text(widgetId, R.id.widget_col_0))
        // Row 4 is the last grid row, this week, because the 35 cells start four weeks before this
        // Monday; the column is the weekday index.
        val todayCell = Launcher.view(widgetId).findViewById<TextView>(context.resources.getIdentifier("widget_row_4_cell_$weekday", "id", context.packageName))
        assertEquals(LocalDate.now().dayOfMonth.toString(), todayCell.text.toString())
        // A day with entries gets the filled background drawable.
        assertEquals(R.drawable.bg_widget_day_filled, shadowOf(todayCell.background).createdFromResId)

        // Shrinking to 110x100 switches the calendar widget to the layout with a small progress
        // bar.
        Launcher.resize(widgetId, 110, 100)
        val bar = Launcher.view(widgetId).findViewById<ImageView>(R.id.widget_small_progress)
        // Drawable levels run from 0 to 10000, so 2 of 4 gives 5000.
        assertEquals(5000, bar.drawable.level)
        assertEquals(green, Launcher.tint(widgetId, R.id.widget_small_progress))
    }

    @Test
    fun monthlyWidgetShowsTheWideAndTheNarrowCard() {
        Launcher.storeNotes("[$run]")
        val widgetId = bound(MonthlyCheckInWidgetProvider::class.java, WidgetTarget.MONTHLY, 250, 110)
        // The streak is 1 because all entries fall on today.
        assertEquals(listOf("Run", "2", NoteDataStore.monthTitle(), "连续1天", "2/4 km"), Launcher.texts(widgetId))
        val segments = (0..9).map { context.resources.getIdentifier("widget_day_$it", "id", context.packageName) }
        assertEquals(List(5) { green } + List(5) { grey }, segments.map { Launcher.tint(widgetId, it) })

        Launcher.resize(widgetId, 110, 110)
        // At 110 wide the monthly widget is not wide, so it shows the narrow card with the icon,
        // unit and today's count.
        assertEquals(listOf("🏃", "Run", "2", "次", "记一次", "今日", "2", "连续1天 2/4 km"), Launcher.texts(widgetId))
    }

    @Test
    fun weeklyReportShowsOneRowANoteOrTheEmptyCard() {
        val widgetId = Launcher.place(WeeklyReportWidgetProvider::class.java, 250, 180)
        // With no stored notes, the report shows the empty card with an open-app button.
        assertEquals(listOf("先打开 NoteMark", "初始化后即可查看本周成绩单", "打开 App"), Launcher.texts(widgetId))

        // Five more notes, each with one entry now and a blank icon; together with Run that makes
        // six notes.
        val others = (2..6).joinToString(",") { """{"id": $it, "title": "Note $it", "icon": "", "color": 0, "checkIn": false, "times": [$now]}""" }
        Launcher.storeNotes("[$run,$others]")
        WidgetUpdater.refreshAll(context)
        // Only five rows are shown, so the total counts Run's 2 plus one each for notes 2 to 4,
        // giving 6; note 6 is left out.
        assertEquals("6 次", text(widgetId, R.id.report_week_total))
        // Blank icons fall back to the same default glyph the picker list uses.
        assertEquals(listOf("🏃 Run", "📝 Note 2", "📝 Note 3", "📝 Note 4", "📝 Note 5"), (1..5).map { text(widgetId, id("report_title_$it")) })
        // The day views are numbered 1 to 7 from Monday, hence weekday + 1.
        assertEquals("2", text(widgetId, id("day_icon_${weekday + 1}")))
        assertEquals(green, Launcher.tint(widgetId, id("day_art_${weekday + 1}")))
        // (weekday + 1) % 7 + 1 is tomorrow's view, wrapping Sunday's 7 to Monday's 1; it has no
        // entries.
        assertEquals(grey, Launcher.tint(widgetId, id("day_art_${(weekday + 1) % 7 + 1}")))
    }

    private fun id(name: String) = context.resources.getIdentifier(name, "id", context.packageName)

    @Test
    fun statusCardsTellNoDataUnboundAndMissingNote() {
        val widgets = listOf(
            Launcher.place(NoteCheckInWidgetProvider::class.java, 250, 200),
            Launcher.place(NoteCheckInWidgetProvider::class.java, 110, 100),
            Launcher.place(NoteCalendarWidgetProvider::class.java, 250, 250),
            Launcher.place(NoteCalendarWidgetProvider::class.java, 110, 100),
            Launcher.place(MonthlyCheckInWidgetProvider::class.java, 250, 110),
        )
        // Each widget's first visible text is its status title.
        fun titles() = widgets.map { Launcher.texts(it).first() }
        // Without notes, wide cards show the long prompt and 110x100 cards a short one.
        assertEquals(listOf("先打开 NoteMark", "打开", "先打开 NoteMark", "打开", "先打开 NoteMark"), titles())

        Launcher.storeNotes("[$run]")
        WidgetUpdater.refreshAll(context)
        // Notes exist but no widget is bound, so every card asks to be configured.
        assertEquals(listOf("点击配置选择事件", "配置", "点击配置选择事件", "配置", "点击配置选择事件"), titles())

        // Binding id 99 under every target covers each provider's own target; no note has that id,
        // so each shows the missing-note state.
        widgets.forEach { widgetId -> WidgetTarget.values().forEach { WidgetPrefs.saveSelection(context, it, widgetId, 99) } }
        WidgetUpdater.refreshAll(context)
        assertEquals(listOf("原事件不可用", "重选", "原事件不可用", "重选", "原事件不可用"), titles())
    }

    @Test
    fun sizeClassesFollowEachProvidersThresholds() {
        val widgetId = Launcher.place(NoteCheckInWidgetProvider::class.java, 110, 100)
        val checkIn = mapOf(
            (110 to 100) to WidgetSize.MINI,
            (250 to 100) to WidgetSize.COMPACT,
            (250 to 320) to WidgetSize.LARGE,
            (250 to 200) to WidgetSize.MEDIUM,
            (150 to 200) to WidgetSize.SMALL,
        )
        // Map order sets the resize sequence, and each size reclassifies the same widget.
        checkIn.forEach { (size, expected) ->
            Launcher.resize(widgetId, size.first, size.second)
            assertEquals(expected, NoteCheckInWidgetProvider.resolveSize(Launcher.manager, widgetId))
        }
        Launcher.resize(widgetId, 110, 180)
        // The calendar provider classes 110x180 as SMALL.
        assertEquals(WidgetSize.SMALL, NoteCalendarWidgetProvider.getWidgetSize(Launcher.manager, widgetId))
        Launcher.resize(widgetId, 179, 300)
        // 179 dp wide is still narrow for the monthly provider, even at 300 dp tall.
        assertEquals(false, MonthlyCheckInWidgetProvider.isWideWidget(Launcher.manager, widgetId))

        Launcher.storeNotes("[$run]")
        // The notes are stored first, and the resize inside place triggers the draw, so no
        // refreshAll is needed. At 280x230 the report's first row uses the title_1 view.
        val weekly = Launcher.place(WeeklyReportWidgetProvider::class.java, 280, 230)
        assertEquals("🏃 Run", text(weekly, R.id.title_1))
    }

    @Test
    fun tapsReachTheReceiverAndTheConfiguration() {
        Launcher.storeNotes("[$run]")
        val widgetId = bound(NoteCheckInWidgetProvider::class.java, WidgetTarget.NOTE, 250, 200)
        // The check-in button carries the quick check-in broadcast built by
        // WidgetIntents.actionIntent.
        Launcher.view(widgetId).findViewById<View>(R.id.clickHere).performClick()
        val broadcast = shadowOf(context).broadcastIntents.last()
        assertEquals(WidgetQuickCheckInReceiver::class.java.name, broadcast.component?.className)
        assertEquals("me.xgmm.note.action.QUICK_CHECK_IN", broadcast.action)
        assertEquals(1, broadcast.getIntExtra("widget_note_id", 0))

        // A copy of Run with id 2; a tap on the first row must still carry note 1, the first in
        // stored order.
        Launcher.storeNotes("[$run,${run.replace("\"id\": 1", "\"id\": 2")}]")
        val weekly = Launcher.place(WeeklyReportWidgetProvider::class.java, 300, 230)
        Launcher.view(weekly).findViewById<View>(R.id.click_1).performClick()
        assertEquals(1, shadowOf(context).broadcastIntents.last().getIntExtra("widget_note_id", 0))

        val unbound = Launcher.place(MonthlyCheckInWidgetProvider::class.java, 250, 110)
        // An unbound widget's status card opens the configuration screen for its own id and kind.
        Launcher.view(unbound).findViewById<View>(R.id.widget_state_root).performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(WidgetNoteConfigActivity::class.java.name, started.component?.className)
        assertEquals(unbound, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // The kind is the WidgetTarget name.
        assertEquals("MONTHLY", started.getStringExtra("widget_provider_kind"))
    }

    @Test
    fun aDeletedWidgetDropsItsBinding() {
        mapOf(
            NoteCheckInWidgetProvider() to WidgetTarget.NOTE,
            NoteCalendarWidgetProvider() to WidgetTarget.CALENDAR,
            MonthlyCheckInWidgetProvider() to WidgetTarget.MONTHLY,
        ).forEach { (provider, target) ->
            WidgetPrefs.saveSelection(context, target, 8, 1)
            // AppWidgetProvider.onReceive dispatches ACTION_APPWIDGET_DELETED with this single id
            // to onDeleted, whose clearing of the binding is checked through noteId.
            provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8))
            assertNull(WidgetPrefs.noteId(context, target, 8))
        }
    }
}
