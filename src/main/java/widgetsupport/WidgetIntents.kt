/*
 * Builds the PendingIntents that widgets attach to their views: open the app, open a note in the
 * app, broadcast a quick check-in, and open the configuration screen. The request code is hashed
 * from a purpose tag, the widget id and, where present, the note id. Intents that differ only in
 * their extras would otherwise match and overwrite one another.
 */
package widgetsupport

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import java.util.Objects
import me.xgmm.note.MainActivity
import me.xgmm.note.widget.WidgetNoteConfigActivity
import me.xgmm.note.widget.WidgetQuickCheckInReceiver

/** The widgets' tap targets; each widget, purpose and note gets a request code of its own. */
object WidgetIntents {
    const val ACTION_QUICK_CHECK_IN = "me.xgmm.note.action.QUICK_CHECK_IN"
    const val EXTRA_NOTE_ID = "widget_note_id"
    const val EXTRA_PROVIDER_KIND = "widget_provider_kind"
    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching existing intent; FLAG_IMMUTABLE stops
     * the sender from filling in fields.
     */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    fun openApp(context: Context, widgetId: Int, source: String): PendingIntent =
        PendingIntent.getActivity(context, Objects.hash("open", widgetId), appIntent(context, widgetId, source), FLAGS)

    fun noteIntent(context: Context, widgetId: Int, noteId: Int, source: String, mode: String): PendingIntent {
        // The note id and mode ride on the same app intent that openApp uses.
        val intent = appIntent(context, widgetId, source).putExtra(EXTRA_NOTE_ID, noteId).putExtra("widget_mode", mode)
        return PendingIntent.getActivity(context, Objects.hash("note", widgetId, noteId), intent, FLAGS)
    }

    fun actionIntent(context: Context, widgetId: Int, noteId: Int, source: String, mode: String): PendingIntent {
        // An explicit component delivers the broadcast to the receiver; the receiver reads the
        // note id from EXTRA_NOTE_ID.
        val intent = Intent(context, WidgetQuickCheckInReceiver::class.java)
            .setAction(ACTION_QUICK_CHECK_IN)
            .putExtra(EXTRA_NOTE_ID, noteId)
        return PendingIntent.getBroadcast(context, Objects.hash("action", widgetId, noteId), intent, FLAGS)
    }

    fun configure(context: Context, target: WidgetTarget, widgetId: Int): PendingIntent {
        // NEW_TASK lets the activity start from a widget, outside any existing task.
        val intent = Intent(context, WidgetNoteConfigActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .putExtra(EXTRA_PROVIDER_KIND, target.name)
        return PendingIntent.getActivity(context, Objects.hash("configure", widgetId), intent, FLAGS)
    }

    private fun appIntent(context: Context, widgetId: Int, source: String): Intent =
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .putExtra("widget_source", source)
}
