/*
 * Handles quick check-in broadcasts from widgets. After checking the action and note id, it keeps
 * the broadcast alive with `goAsync` and does the work on one shared background thread. That work
 * performs the check-in, refreshes all widgets and publishes the result. A repeat tap on the same
 * note within 500 ms is dropped, using the last key and time stored under a lock. An exception
 * still refreshes the widgets and publishes a failure message.
 */
package me.xgmm.note.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import widgetsupport.CheckInRepository
import widgetsupport.CheckInResult
import widgetsupport.WidgetIntents
import widgetsupport.WidgetResultPublisher
import java.util.concurrent.Executors

class WidgetQuickCheckInReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != WidgetIntents.ACTION_QUICK_CHECK_IN) {
            return
        }

        // A missing extra reads as 0 and is rejected together with negative ids.
        val noteId = intent.getIntExtra(WidgetIntents.EXTRA_NOTE_ID, 0)
        if (noteId <= 0) {
            Log.w("WidgetQuickCheckIn", "Ignoring quick check in without valid noteId")
            return
        }

        val appContext = context.applicationContext
        // The pending result must be finished on every path, which the `finally` block guarantees,
        // including for skipped duplicates.
        val pendingResult = goAsync()
        // The tap time is taken when the tap comes in, not when its queued task runs.
        val tapTime = SystemClock.elapsedRealtime()
        // The executor has a single thread, so check-ins run one at a time in arrival order.
        executor.execute {
            try {
                // Example: taps on the same note at 1000 ms and 1300 ms run only the first; taps
                // at 1000 ms and 1600 ms run both.
                if (markCheckIn(noteId, tapTime)) {
                    Log.d("WidgetQuickCheckIn", "Skip duplicate quick check in for noteId=$noteId")
                    return@execute
                }
                val result = CheckInRepository.checkIn(appContext, noteId)
                WidgetUpdater.refreshAll(appContext)
                WidgetResultPublisher.publish(appContext, noteId, result)
            } catch (throwable: Exception) {
                Log.e("WidgetQuickCheckIn", "Unexpected quick check in failure for noteId=$noteId", throwable)
                WidgetUpdater.refreshAll(appContext)
                WidgetResultPublisher.publish(
                    appContext,
                    noteId,
                    CheckInResult(false, message = "打卡失败，请打开 NoteMark 检查数据状态")
                )
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        /**
         * The companion state is shared by every receiver instance in the process, so the
         * duplicate check spans separate broadcasts.
         */
        private val executor = Executors.newSingleThreadExecutor()
        private val lock = Any()
        /**
         * Only the last tap is remembered. Taps on notes A, B, A within 500 ms all go through,
         * because each tap changes the key.
         */
        private var lastKey: String? = null
        private var lastTime = 0L

        // Returns true when the same note was tapped again within 500 ms; otherwise records this tap.
        private fun markCheckIn(noteId: Int, now: Long): Boolean {
            val key = "checkin:$noteId"
            synchronized(lock) {
                if (lastKey == key && now - lastTime < 500) {
                    return true
                }
                lastKey = key
                lastTime = now
                return false
            }
        }
    }
}
