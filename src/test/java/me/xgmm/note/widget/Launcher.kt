/*
 * Plays the launcher's role under Robolectric. It writes the notes JSON the app reads, places and
 * resizes widgets through the shadow AppWidgetManager, reads back what a widget's view shows, and
 * starts the configuration activity as a launcher would. All of it goes through the running test's
 * application, so state lasts only for that test.
 */
package me.xgmm.note.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import me.xgmm.note.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher's part, for the tests and WidgetHost: the app's notes, placed widgets, the configuration screen. */
object Launcher {
    /**
     * A getter, so each access returns the application of the test currently running.
     */
    val context: Application get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(context)

    fun storeNotes(json: String?) {
        // Writes the same preferences key that NoteDataStore reads; a null json removes the key,
        // which reads back as no notes.
        context.getSharedPreferences("note_widget_data", Context.MODE_PRIVATE).edit().putString("notes", json).commit()
    }

    /** Places a widget; the size options that follow make its provider draw it at width x height dp. */
    fun place(provider: Class<out AppWidgetProvider>, width: Int, height: Int): Int {
        // The layout passed here is what the view holds until the provider draws.
        val widgetId = shadowOf(manager).createWidget(provider, R.layout.widget_note_status_small)
        resize(widgetId, width, height)
        return widgetId
    }

    fun resize(widgetId: Int, width: Int, height: Int) {
        val options = Bundle()
        // Min and max get the same value, so a provider reading either one sees the same size.
        listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH).forEach { options.putInt(it, width) }
        listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).forEach { options.putInt(it, height) }
        // Updating the options makes the framework deliver an options-changed callback to the
        // provider, which redraws the widget.
        manager.updateAppWidgetOptions(widgetId, options)
    }

    fun view(widgetId: Int): View = shadowOf(manager).getViewFor(widgetId)

    /** The colour that a provider's setColorFilter gave an ImageView of the widget. */
    fun tint(widgetId: Int, viewId: Int): Int =
        (view(widgetId).findViewById<ImageView>(viewId).colorFilter as PorterDuffColorFilter).color

    /** The texts a person sees on the widget: visible, non-empty TextViews. */
    fun texts(widgetId: Int): List<String> = texts(view(widgetId))

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // A TextView whose text is empty counts as showing nothing.
        view is TextView -> listOfNotNull(view.text.toString().ifEmpty { null })
        // Children are walked in order, so texts come out depth-first in layout order.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Starts the configuration screen as the launcher does: the component it names and the widget id only. */
    fun configure(widgetId: Int, component: String = "WidgetNoteConfigActivity"): WidgetNoteConfigActivity {
        // Only the component name and the widget id are set. Other component names let the tests
        // check that the kind follows the launching name.
        val intent = Intent().setClassName(context, "me.xgmm.note.widget.$component")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // The activity created is always WidgetNoteConfigActivity; the intent still carries the
        // component name it was given.
        return Robolectric.buildActivity(WidgetNoteConfigActivity::class.java, intent).setup().get()
    }
}
