/*
 * Drives every widget kind end to end and prints one line per provider, with the visible texts
 * joined by " | ". The notes file, size and binding steps mirror what the app and a launcher do,
 * and the rendered views are read through Launcher. Nothing is asserted; the output is the result.
 */
package me.xgmm.note.widget

import android.view.View
import android.widget.ListView
import android.widget.TextView
import java.io.File
import me.xgmm.note.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric stands in for the home screen. Loads -Dnotes=FILE as the app's sync would, places one
 * widget of each provider at -Dsize=WxH dp, configures each bindable one with the first note, and prints what
 * every widget shows. Run it with the README's start command; surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetHost {
    @Test
    fun run() {
        // Without -Dnotes, null is stored, so the widgets draw as if no data had been synced.
        Launcher.storeNotes(System.getProperty("notes")?.let { File(it).readText() })
        // "300 x 200" splits on x and trims to 300 and 200; a value without an x yields one
        // number, and the destructuring throws.
        val (width, height) = (System.getProperty("size") ?: "250x200").split("x").map { it.trim().toInt() }
        // associateWith keeps the list order, so the printed lines follow it.
        val widgets = listOf(
            NoteCheckInWidgetProvider::class.java,
            NoteCalendarWidgetProvider::class.java,
            MonthlyCheckInWidgetProvider::class.java,
            WeeklyReportWidgetProvider::class.java,
        ).associateWith { Launcher.place(it, width, height) }
        // The weekly report takes no note binding, so it has no configuration step.
        mapOf(
            NoteCheckInWidgetProvider::class.java to "WidgetNoteConfigActivity",
            NoteCalendarWidgetProvider::class.java to "WidgetCalendarConfigActivity",
            MonthlyCheckInWidgetProvider::class.java to "WidgetMonthlyConfigActivity",
        ).forEach { (provider, component) ->
            val activity = Launcher.configure(widgets.getValue(provider), component)
            val list = activity.findViewById<ListView>(R.id.note_list_view)
            // The list is hidden when no notes are stored, and the empty-state text is printed
            // instead.
            if (list.visibility == View.VISIBLE) {
                // Position 0 is the first stored note; the id argument is passed as 0 whatever
                // that note's id is.
                list.performItemClick(null, 0, 0)
            } else {
                println("$component: ${activity.findViewById<TextView>(R.id.widget_config_empty).text}")
            }
        }
        widgets.forEach { (provider, widgetId) ->
            println("${provider.simpleName} ${width}x$height: ${Launcher.texts(widgetId).joinToString(" | ")}")
        }
    }
}
