/*
 * Configures one widget instance by binding it to a note. The activity reads the widget id, works
 * out which widget kind launched it and lists the notes from `NoteDataStore`. A tap saves the
 * choice in `WidgetPrefs` under that kind and id, and refreshes only that widget. It then returns
 * `RESULT_OK` with the id. Every other exit leaves the preset cancelled result.
 */
package me.xgmm.note.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import widgetsupport.NoteDataStore
import widgetsupport.NoteListAdapter
import widgetsupport.WidgetIntents
import widgetsupport.WidgetPrefs
import widgetsupport.WidgetTarget
import me.xgmm.note.MainActivity
import me.xgmm.note.R

class WidgetNoteConfigActivity : Activity() {
    private var widgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var providerKind: WidgetTarget

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cancelled result is set before anything else, so leaving early (invalid id, no
        // notes, back press, opening the app) reports cancellation to the widget host.
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.activity_widget_config)

        // A null intent or a missing extra both give `INVALID_APPWIDGET_ID`, which ends the
        // activity just below.
        widgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // `providerKind` is `lateinit` and is only set after the id check; reading it before this
        // line would throw.
        providerKind = resolveProviderKind()

        val titleText = findViewById<TextView>(R.id.widget_config_list_title)
        val listTipText = findViewById<TextView>(R.id.widget_config_list_tip)
        val emptyText = findViewById<TextView>(R.id.widget_config_empty)
        val openButton = findViewById<Button>(R.id.widget_config_open_button)
        val listView = findViewById<ListView>(R.id.note_list_view)
        titleText.text = if (providerKind == WidgetTarget.NOTE) {
            "选择打卡事件"
        } else if (providerKind == WidgetTarget.CALENDAR) {
            "选择快捷事件"
        } else {
            "选择统计事件"
        }
        listTipText.text = "每个小组件实例都可以独立绑定一个事件"

        // With no notes, the list is hidden and only the message and open-app button show. The
        // result stays cancelled.
        val notes = NoteDataStore.notes(this)
        if (notes.isEmpty()) {
            listView.visibility = View.GONE
            emptyText.visibility = View.VISIBLE
            openButton.visibility = View.VISIBLE
            emptyText.text = "还没有可用数据，先打开 NoteMark 完成初始化。"
            openButton.setOnClickListener { openMainApp(it) }
            return
        }

        listView.adapter = NoteListAdapter(notes)
        // The list position indexes `notes` directly, which holds because the adapter was built
        // from this same list.
        listView.setOnItemClickListener { _, _, position, _ ->
            val selectedNote = notes[position]
            WidgetPrefs.saveSelection(this, providerKind, widgetId, selectedNote.noteId)
            // The `when` covers each `WidgetTarget` kind and refreshes just this widget id, using
            // the selection saved one line earlier.
            when (providerKind) {
                WidgetTarget.NOTE -> WidgetUpdater.updateNoteWidgets(this, intArrayOf(widgetId))
                WidgetTarget.CALENDAR -> WidgetUpdater.updateCalendarWidgets(this, intArrayOf(widgetId))
                WidgetTarget.MONTHLY -> WidgetUpdater.updateMonthlyWidgets(this, intArrayOf(widgetId))
            }
            // The result intent carries the widget id back to the host, as the app-widget
            // configuration protocol expects.
            setResult(
                Activity.RESULT_OK,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            )
            finish()
        }
    }

    /**
     * Finishing here leaves the cancelled result in place, so the widget is not confirmed by this
     * path.
     */
    private fun openMainApp(view: View?) {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    // An explicit kind in the intent wins; otherwise it is derived from the launching component's class name.
    private fun resolveProviderKind(): WidgetTarget {
        val raw = intent?.getStringExtra(WidgetIntents.EXTRA_PROVIDER_KIND)
        if (!raw.isNullOrBlank()) {
            // `valueOf` needs an exact enum constant name; any other non-blank string throws
            // `IllegalArgumentException`.
            return WidgetTarget.valueOf(raw)
        }
        return when {
            // Monthly is tested before Calendar, so a class name containing both words resolves to
            // MONTHLY. Names matching neither resolve to NOTE.
            componentName?.className?.contains("Monthly", ignoreCase = true) == true -> WidgetTarget.MONTHLY
            componentName?.className?.contains("Calendar", ignoreCase = true) == true -> WidgetTarget.CALENDAR
            else -> WidgetTarget.NOTE
        }
    }
}
