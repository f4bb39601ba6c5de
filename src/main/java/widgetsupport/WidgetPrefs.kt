/*
 * Keeps one note id per widget id and target in private preferences, and declares the enums used
 * for widget state, kind and size. Each target has its own key prefix, so one widget id can hold
 * separate bindings. WidgetLogger writes debug lines that include each widget's current minimum
 * size.
 */
package widgetsupport

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log

enum class WidgetState { NO_SYNC_DATA, NOT_CONFIGURED, MISSING_NOTE }

enum class WidgetTarget { NOTE, CALENDAR, MONTHLY }

enum class WidgetSize { MINI, COMPACT, SMALL, MEDIUM, LARGE }

/** One note id a widget id and target, in SharedPreferences `note_widget_prefs`. */
object WidgetPrefs {
    private fun prefs(context: Context) = context.getSharedPreferences("note_widget_prefs", Context.MODE_PRIVATE)

    /**
     * Target CALENDAR and widget 12 give the key "CALENDAR_12".
     */
    private fun key(target: WidgetTarget, widgetId: Int) = "${target.name}_$widgetId"

    fun noteId(context: Context, target: WidgetTarget, widgetId: Int): Int? =
        prefs(context).let { if (it.contains(key(target, widgetId))) it.getInt(key(target, widgetId), 0) else null }

    fun saveSelection(context: Context, target: WidgetTarget, widgetId: Int, noteId: Int) {
        // apply updates the in-memory map at once and writes to disk later, so a noteId read right
        // after sees the new value.
        prefs(context).edit().putInt(key(target, widgetId), noteId).apply()
    }

    fun clear(context: Context, target: WidgetTarget, widgetId: Int) {
        prefs(context).edit().remove(key(target, widgetId)).apply()
    }
}

object WidgetLogger {
    private const val TAG = "NoteWidget"

    fun log(provider: String, event: String, manager: AppWidgetManager, widgetId: Int) {
        val options = manager.getAppWidgetOptions(widgetId)
        // Options without the size keys make getInt return 0.
        Log.d(TAG, "$provider $event widget=$widgetId minSize=${options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)}x${options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)}")
    }

    fun logUpdate(
        context: Context,
        provider: String,
        manager: AppWidgetManager,
        widgetId: Int,
        size: String,
        layoutId: Int,
        note: CheckInNote? = null,
        state: WidgetState? = null,
    ) {
        // getResourceEntryName throws Resources.NotFoundException when layoutId is not a resource
        // id.
        Log.d(TAG, "$provider update widget=$widgetId size=$size layout=${context.resources.getResourceEntryName(layoutId)} note=${note?.noteId} state=$state")
    }
}
