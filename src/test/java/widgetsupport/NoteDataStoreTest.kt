/*
 * Checks how NoteDataStore parses the stored JSON notes and the counts, day grid and streak it
 * derives from entry timestamps. It also checks the per-widget bindings in WidgetPrefs. Dates are
 * built relative to LocalDate.now() and turned into epoch millis at noon in the system zone. Each
 * timestamp therefore sits well inside its day, so the expectations hold on whatever day the tests
 * run.
 */
package widgetsupport

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NoteDataStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now()
    private val monday = today.with(DayOfWeek.MONDAY)

    private fun noon(day: LocalDate) = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Builds note 1 with no target and no unit, one entry per given day.
     */
    private fun note(vararg days: LocalDate) =
        CheckInNote(1, "Run", "🏃", 0, true, null, null, days.map { noon(it) })

    private fun stats(vararg days: LocalDate) = NoteDataStore.statsFor(context, note(*days))

    @Test
    fun readsTheNotesTheAppWrites() {
        // Writes the JSON straight into the prefs file and key the store reads, the way the app
        // would save it.
        context.getSharedPreferences("note_widget_data", 0).edit().putString(
            "notes",
            """[{"id": 7, "title": "Run", "icon": "🏃", "color": -16744448, "checkIn": true, "target": 20, "unit": "km", "times": [1765785600000]},
               {"id": 3, "title": "Water", "icon": "", "color": 0, "checkIn": false, "times": []}]""",
        ).commit()
        val notes = NoteDataStore.notes(context)
        // Notes keep their stored order rather than being sorted by id.
        assertEquals(listOf(7, 3), notes.map { it.noteId })
        assertEquals(CheckInNote(7, "Run", "🏃", -16744448, true, 20, "km", listOf(1765785600000)), notes[0])
        assertEquals("km", NoteDataStore.unitLabel(notes[0]))
        // With no target in the JSON, the stats carry no goal, and the unit label falls back to
        // the default count word.
        assertNull(NoteDataStore.statsFor(context, notes[1]).goal)
        assertEquals("次", NoteDataStore.unitLabel(notes[1]))
        assertEquals(notes[1], NoteDataStore.findNote(context, 3))
        // An id not in the list gives null.
        assertNull(NoteDataStore.findNote(context, 4))
    }

    @Test
    fun weekCountsFallMondayToSundayOfThisWeek() {
        // Both Monday entries land in index 0; the Sunday before belongs to last week, so it is
        // left out of weekly but still counted in totalCount.
        val stats = stats(monday, monday, monday.minusDays(1))
        assertEquals(listOf(2, 0, 0, 0, 0, 0, 0), stats.weekly)
        assertEquals(3, stats.totalCount)
    }

    @Test
    fun todayAndMonthCountsStopAtTheirEdges() {
        val firstOfMonth = today.withDayOfMonth(1)
        // Yesterday's entry is excluded from todayCount, and lastTime is the latest entry, today's
        // noon.
        assertEquals(1, stats(today, today.minusDays(1)).todayCount)
        assertEquals(noon(today), stats(today, today.minusDays(1)).lastTime)
        // The last day of the previous month does not count toward this month.
        assertEquals(1, stats(firstOfMonth, firstOfMonth.minusDays(1)).monthCount)
    }

    @Test
    fun dayCellsEndWithThisWeekAndMarkTodayAndEntries() {
        // The Monday four weeks before this week's Monday, where the grid's first date cell should
        // fall.
        val firstCell = monday.minusWeeks(4)
        val days = stats(firstCell, today).days
        assertEquals(listOf("一", "二", "三", "四", "五", "六", "日"), days.take(7).map { it.label })
        // The grid has 7 weekday headers followed by 35 date cells: five weeks ending on this
        // week's Sunday.
        assertEquals(42, days.size)
        assertEquals(DayCell(firstCell.dayOfMonth.toString(), checked = true, isToday = false), days[7])
        assertEquals(monday.plusDays(6).dayOfMonth.toString(), days[41].label)
        // Today sits at 7 + 28 + (dayOfWeek − 1); a Wednesday, value 3, gives index 37.
        assertEquals(DayCell(today.dayOfMonth.toString(), checked = true, isToday = true), days[34 + today.dayOfWeek.value])
        assertEquals(listOf(34 + today.dayOfWeek.value), days.indices.filter { days[it].isToday })
    }

    @Test
    fun streakCountsBackFromTodayOrFromYesterday() {
        val yesterday = today.minusDays(1)
        // Yesterday and the day before give 2; the entry three days before yesterday is past a
        // gap, so it does not extend the run.
        assertEquals("连续2天", NoteDataStore.streakLabel(note(yesterday, yesterday.minusDays(1), yesterday.minusDays(3))))
        assertEquals("连续3天", NoteDataStore.streakLabel(note(today, yesterday, yesterday.minusDays(1))))
        // The run must start today or yesterday, so a lone entry two days back gives 0.
        assertEquals("连续0天", NoteDataStore.streakLabel(note(yesterday.minusDays(1))))
    }

    @Test
    fun aBindingIsKeptPerWidgetAndTargetUntilCleared() {
        WidgetPrefs.saveSelection(context, WidgetTarget.CALENDAR, 5, 7)
        assertEquals(7, WidgetPrefs.noteId(context, WidgetTarget.CALENDAR, 5))
        // Bindings are keyed by both target and widget id, so another target or another widget
        // sees nothing.
        assertNull(WidgetPrefs.noteId(context, WidgetTarget.MONTHLY, 5))
        assertNull(WidgetPrefs.noteId(context, WidgetTarget.CALENDAR, 6))
        WidgetPrefs.clear(context, WidgetTarget.CALENDAR, 5)
        assertNull(WidgetPrefs.noteId(context, WidgetTarget.CALENDAR, 5))
    }
}
