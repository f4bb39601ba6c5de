/*
 * Parses the notes JSON that the app stores into CheckInNote values and derives the figures the
 * widgets draw. Each entry time becomes a local date in the system zone. The counts for today, the
 * month, the Monday-to-Sunday week, the streak and a five-week grid are all taken from that date
 * list. Nothing is cached, so every call rereads and reparses the preferences.
 */
package widgetsupport

import android.content.Context
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/** A note as the app writes it into `note_widget_data`; times are its entries in epoch ms. */
data class CheckInNote(
    val noteId: Int,
    val title: String,
    val icon: String,
    val color: Int,
    val isCheckIn: Boolean,
    val target: Int?,
    val unit: String?,
    val times: List<Long>,
)

/**
 * label is either a weekday header or a day-of-month number; header cells are always unchecked and
 * never today.
 */
data class DayCell(val label: String, val checked: Boolean, val isToday: Boolean)

/** weekly holds Monday..Sunday of this week; days holds 7 headers, then 35 day cells. */
data class NoteStats(
    val todayCount: Int,
    val monthCount: Int,
    val totalCount: Int,
    val lastTime: Long?,
    val weekly: List<Int>,
    val goal: Int?,
    val days: List<DayCell>,
)

data class WeekEntry(val note: CheckInNote, val count: Int, val dailyCounts: List<Int>)

object NoteDataStore {
    const val DATA_PREFS = "note_widget_data"
    const val NOTES_KEY = "notes"
    private const val HEADERS = "一二三四五六日"

    fun notes(context: Context): List<CheckInNote> {
        // No stored key means no notes. A string that is not a JSON array, or an item without an
        // integer id, makes JSONArray or getInt throw.
        val raw = context.getSharedPreferences(DATA_PREFS, Context.MODE_PRIVATE).getString(NOTES_KEY, null) ?: return emptyList()
        val array = JSONArray(raw)
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val times = item.optJSONArray("times") ?: JSONArray()
            CheckInNote(
                noteId = item.getInt("id"),
                title = item.optString("title"),
                icon = item.optString("icon"),
                color = item.optInt("color"),
                isCheckIn = item.optBoolean("checkIn"),
                target = if (item.has("target")) item.getInt("target") else null,
                unit = if (item.has("unit")) item.getString("unit") else null,
                times = (0 until times.length()).map { times.getLong(it) },
            )
        }
    }

    fun findNote(context: Context, noteId: Int): CheckInNote? = notes(context).firstOrNull { it.noteId == noteId }

    fun statsFor(context: Context, note: CheckInNote): NoteStats {
        val today = LocalDate.now()
        val dates = entryDates(note)
        // with(MONDAY) moves within today's ISO week, so a Sunday maps back six days rather than
        // forward one.
        val monday = today.with(DayOfWeek.MONDAY)
        // The grid starts four weeks before this Monday, so its 35 cells end on this Sunday. For
        // example, with Monday June 10, the first cell is May 13 and the last is June 16.
        val firstCell = monday.minusWeeks(4)
        return NoteStats(
            todayCount = dates.count { it == today },
            monthCount = dates.count { it.year == today.year && it.month == today.month },
            totalCount = dates.size,
            lastTime = note.times.maxOrNull(),
            weekly = weekly(dates, monday),
            goal = note.target,
            days = HEADERS.map { DayCell(it.toString(), checked = false, isToday = false) } +
                (0L until 35L).map { offset ->
                    val day = firstCell.plusDays(offset)
                    // Several entries on one day still mark its cell only once; only the cell
                    // equal to today is flagged isToday.
                    DayCell(day.dayOfMonth.toString(), day in dates, day == today)
                },
        )
    }

    /**
     * Takes the first count notes in stored order. Each entry's count is the week's sum, and
     * dailyCounts runs Monday first.
     */
    fun loadWeekEntries(context: Context, count: Int): List<WeekEntry> =
        notes(context).take(count).map { note ->
            val daily = weekly(entryDates(note), LocalDate.now().with(DayOfWeek.MONDAY))
            WeekEntry(note, daily.sum(), daily)
        }

    /** Days in a row with an entry, counted back from today, or from yesterday when today has none yet. */
    fun streakLabel(note: CheckInNote): String {
        val dates = entryDates(note).toSet()
        // Starting from yesterday when today has no entry keeps a streak alive until the day ends.
        // Entries yesterday and the day before give 2; an entry today as well gives 3.
        var day = LocalDate.now().let { if (it in dates) it else it.minusDays(1) }
        var streak = 0
        while (day in dates) {
            streak++
            day = day.minusDays(1)
        }
        return "连续${streak}天"
    }

    fun unitLabel(note: CheckInNote): String = note.unit ?: "次"

    fun monthTitle(): String = "${LocalDate.now().monthValue}月"

    /**
     * Uses the default locale and the system time zone, with a new formatter on each call.
     */
    fun formatTime(time: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(time))

    private fun entryDates(note: CheckInNote): List<LocalDate> =
        note.times.map { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }

    /**
     * Counts the entries on each of the seven days from monday and ignores dates outside that
     * week. For example, two entries today, a Wednesday, give [0,0,2,0,0,0,0].
     */
    private fun weekly(dates: List<LocalDate>, monday: LocalDate): List<Int> =
        (0L until 7L).map { offset -> dates.count { it == monday.plusDays(offset) } }
}
