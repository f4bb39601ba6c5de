/*
 * Exercises the quick check-in receiver under Robolectric by sending the widget's own action
 * intent and reading the toasts it posts. Before each test, two notes with no entries are stored:
 * note 1 takes check-ins and note 2 does not. The clock is then moved ahead so no earlier tap
 * still counts. The tap helper counts toasts, sends, then idles the main looper until a new toast
 * appears. That makes the stored entry counts final before any assertion reads them. The tests pin
 * down a 500 ms duplicate window, bad-intent rejection and the message for a missing note.
 */
package me.xgmm.note.widget

import android.content.Intent
import android.os.Looper
import java.time.Duration
import me.xgmm.note.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import widgetsupport.NoteDataStore
import widgetsupport.WidgetIntents
import widgetsupport.WidgetPrefs
import widgetsupport.WidgetTarget

@RunWith(RobolectricTestRunner::class)
class WidgetQuickCheckInReceiverTest {
    private val context = Launcher.context

    @Before
    fun storeNotes() {
        Launcher.storeNotes("""[{"id": 1, "title": "Run", "icon": "🏃", "color": 0, "checkIn": true, "times": []},
            {"id": 2, "title": "Water", "icon": "💧", "color": 0, "checkIn": false, "times": []}]""")
        // Taps in an earlier test are more than 500 ms ago.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Sends the widget's quick action as the home screen does. */
    private fun send(noteId: Int) = WidgetIntents.actionIntent(context, 3, noteId, "note_widget", "checkin").send()

    /** Sends the quick action, then waits until its toast shows; the receiver's one thread has then done every earlier tap. */
    private fun tap(noteId: Int): String {
        val toasts = ShadowToast.shownToastCount()
        send(noteId)
        // Polls at most 500 times with 10 ms sleeps, about five seconds, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.shownToastCount() > toasts) return ShadowToast.getTextOfLatestToast()
            Thread.sleep(10)
        }
        throw AssertionError("no toast for note $noteId")
    }

    /**
     * The non-null assertion makes a missing note fail the test instead of reading as zero
     * entries.
     */
    private fun entries(noteId: Int) = NoteDataStore.findNote(context, noteId)!!.times.size

    @Test
    fun aCheckInAddsOneEntryRedrawsTheWidgetsAndSaysSo() {
        // Binding this widget to note 1 lets the test check that a check-in redraws it: todayNum
        // must read 1 after one entry.
        val widgetId = Launcher.place(NoteCheckInWidgetProvider::class.java, 250, 200)
        WidgetPrefs.saveSelection(context, WidgetTarget.NOTE, widgetId, 1)
        assertEquals("Run 打卡成功", tap(1))
        assertEquals(1, entries(1))
        assertEquals("1", Launcher.view(widgetId).findViewById<android.widget.TextView>(R.id.todayNum).text.toString())
        // Note 2 has checkIn false, so the receiver answers with its record wording rather than
        // the check-in wording.
        assertEquals("Water 记录成功", tap(2))
    }

    @Test
    fun duplicatesAndInvalidTapsAddNothing() {
        tap(1)
        // Sent right after the first tap, inside the 500 ms window, so it is a duplicate that adds
        // no entry and shows no toast.
        send(1)
        // Right action but no note id extra, so nothing is stored.
        context.sendBroadcast(Intent("me.xgmm.note.action.QUICK_CHECK_IN").setClass(context, WidgetQuickCheckInReceiver::class.java))
        // Carries a note id but a different action, so the receiver ignores it.
        context.sendBroadcast(Intent("other").setClass(context, WidgetQuickCheckInReceiver::class.java).putExtra("widget_note_id", 2))
        tap(2)
        assertEquals(listOf(1, 1), listOf(entries(1), entries(2)))
        // Only the two tap calls produced toasts; every rejected send stayed silent.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun aSecondTapWithinHalfASecondIsADuplicateEvenWhenTheFirstCheckInIsSlow() {
        val main = shadowOf(Looper.getMainLooper())
        // Holding the main queue keeps the first check-in from posting its toast, so the worker is busy with it.
        synchronized(Looper.getMainLooper().queue) {
            send(1)
            main.idle()
            // The worker writes the entry even though its toast cannot post, so this loop ends
            // once the first check-in is saved.
            while (entries(1) == 0) Thread.sleep(10)
            // Only 100 ms pass before the second send, which keeps it inside the duplicate window.
            main.idleFor(Duration.ofMillis(100))
            send(1)
            main.idle()
            main.idleFor(Duration.ofMillis(500))
        }
        // The receiver handles taps in order, so when note 2's toast shows, the second note-1 send
        // has been handled too.
        tap(2)
        assertEquals(1, entries(1))
    }

    @Test
    fun aNoteThatIsGoneGetsTheFailureMessage() {
        // No note has id 7, so the failure text comes back and neither stored note gains an entry.
        assertEquals("原事件不可用，请重新选择", tap(7))
        assertEquals(listOf(0, 0), listOf(entries(1), entries(2)))
    }
}
