/*
 * Exercises the note-picker activity as a launcher would start it. A tap stores the binding,
 * redraws the widget and returns RESULT_OK with the widget id. The widget kind comes from the
 * provider-kind extra, or else from the launching component name. With no notes the activity shows
 * an empty card with an open-app button, and with no widget id it finishes at once. Opening
 * MainActivity redraws the weekly report.
 */
package me.xgmm.note.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import me.xgmm.note.MainActivity
import me.xgmm.note.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import widgetsupport.WidgetPrefs
import widgetsupport.WidgetTarget

@RunWith(RobolectricTestRunner::class)
class WidgetNoteConfigActivityTest {
    private val context = Launcher.context
    /**
     * Note 1 has no entries; note 2 has one at construction time, which counts as today unless the
     * test crosses midnight.
     */
    private val notes = """[{"id": 1, "title": "Run", "icon": "🏃", "color": 0, "checkIn": true, "times": []},
        {"id": 2, "title": "Water", "icon": "💧", "color": 0, "checkIn": false, "times": [${System.currentTimeMillis()}]}]"""

    @Test
    fun aTapBindsTheNoteRedrawsTheWidgetAndReturnsOk() {
        Launcher.storeNotes(notes)
        val widgetId = Launcher.place(NoteCheckInWidgetProvider::class.java, 250, 200)
        // Before any binding, the widget's first text is the configuration prompt.
        assertEquals("点击配置选择事件", Launcher.texts(widgetId).first())

        val activity = Launcher.configure(widgetId)
        val list = activity.findViewById<ListView>(R.id.note_list_view)
        // The row joins icon and title with a space.
        assertEquals("💧 Water", (list.adapter.getView(1, null, list) as TextView).text.toString())
        // Position 1 with id 2 is the second note, whose id is 2.
        list.performItemClick(null, 1, 2)

        // The binding is stored under the NOTE target because this is a check-in widget launched
        // by the default component.
        assertEquals(2, WidgetPrefs.noteId(context, WidgetTarget.NOTE, widgetId))
        // After the redraw, the bound widget starts with the note's icon and title.
        assertEquals(listOf("💧", "Water"), Launcher.texts(widgetId).take(2))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent carries the same widget id back, as launchers expect after
        // configuration.
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theKindComesFromTheExtraElseFromTheLaunchingName() {
        Launcher.storeNotes(notes)
        // Map order is insertion order, so keys.first() is the monthly widget and keys.last() is
        // the calendar widget.
        val kinds = mapOf(
            Launcher.place(MonthlyCheckInWidgetProvider::class.java, 250, 110) to "WidgetMonthlyConfigActivity",
            Launcher.place(NoteCalendarWidgetProvider::class.java, 250, 250) to "WidgetCalendarConfigActivity",
        )
        kinds.forEach { (widgetId, component) ->
            val list = Launcher.configure(widgetId, component).findViewById<ListView>(R.id.note_list_view)
            list.performItemClick(null, 0, 1)
            // The title is the first text on the monthly card and the second on the calendar card.
            assertEquals("Run", Launcher.texts(widgetId)[if (component.contains("Monthly")) 0 else 1])
        }
        assertEquals(1, WidgetPrefs.noteId(context, WidgetTarget.MONTHLY, kinds.keys.first()))
        assertEquals(1, WidgetPrefs.noteId(context, WidgetTarget.CALENDAR, kinds.keys.last()))

        // The intent names the note-picker component but carries kind CALENDAR, so the list title
        // checked below shows that the extra wins. Widget 9 was never placed.
        val intent = Intent(context, WidgetNoteConfigActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9)
            .putExtra("widget_provider_kind", "CALENDAR")
        val activity = Robolectric.buildActivity(WidgetNoteConfigActivity::class.java, intent).setup().get()
        assertEquals("选择快捷事件", activity.findViewById<TextView>(R.id.widget_config_list_title).text.toString())
    }

    @Test
    fun withNoNotesOrNoWidgetIdThereIsNothingToBind() {
        // No notes are stored and widget 4 was never placed, so the list is hidden and the empty
        // view is shown.
        val activity = Launcher.configure(4)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.note_list_view).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.widget_config_empty).visibility)
        // The open button starts MainActivity.
        activity.findViewById<View>(R.id.widget_config_open_button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Leaving without a pick keeps the result RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

        // An intent without EXTRA_APPWIDGET_ID makes the activity finish during setup.
        val noId = Robolectric.buildActivity(WidgetNoteConfigActivity::class.java, Intent()).setup().get()
        assertTrue(noId.isFinishing)
    }

    @Test
    fun openingTheAppRefreshesEveryWidget() {
        // The widget is placed before any notes exist, so its first draw has no data. Only the
        // refreshAll in MainActivity can bring the count in.
        val widgetId = Launcher.place(WeeklyReportWidgetProvider::class.java, 250, 180)
        Launcher.storeNotes(notes)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Note 2's single entry this week gives a total of 1, the second text on the card.
        assertEquals("1 次", Launcher.texts(widgetId)[1])
    }
}
