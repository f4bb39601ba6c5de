/*
 * Shows a plain screen titled with the app name, and on every creation redraws all placed widgets
 * so they reflect notes stored since their last draw.
 */
package me.xgmm.note

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import me.xgmm.note.widget.WidgetUpdater

/** The launcher activity that the widgets' open-app taps start: a plain screen that refreshes every widget. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.app_name) })
        WidgetUpdater.refreshAll(this)
    }
}
