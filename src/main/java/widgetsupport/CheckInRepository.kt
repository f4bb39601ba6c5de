/*
 * Records a check-in by rewriting the notes JSON in the same preferences key that NoteDataStore
 * parses. The note with the matching id gets the current time appended. The outcome comes back as
 * a CheckInResult, which WidgetResultPublisher shows as a toast.
 */
package widgetsupport

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import org.json.JSONArray

data class CheckInResult(val success: Boolean, val message: String)

object CheckInRepository {
    /** Appends the current time to the note's entries in `note_widget_data`; a note that is gone writes nothing. */
    fun checkIn(context: Context, noteId: Int): CheckInResult {
        val prefs = context.getSharedPreferences(NoteDataStore.DATA_PREFS, Context.MODE_PRIVATE)
        // A missing key reads as an empty array, so the loop never runs and the failure result is
        // returned.
        val notes = JSONArray(prefs.getString(NoteDataStore.NOTES_KEY, null) ?: "[]")
        for (index in 0 until notes.length()) {
            val item = notes.getJSONObject(index)
            if (item.getInt("id") != noteId) continue
            // A note without a times array gets a new one inserted into its object, so the
            // appended time is saved with the rest.
            val times = item.optJSONArray("times") ?: JSONArray().also { item.put("times", it) }
            times.put(System.currentTimeMillis())
            // commit writes before returning, so a read of the preferences after checkIn sees the
            // new entry.
            prefs.edit().putString(NoteDataStore.NOTES_KEY, notes.toString()).commit()
            return CheckInResult(true, "${item.optString("title")} ${if (item.optBoolean("checkIn")) "打卡成功" else "记录成功"}")
        }
        return CheckInResult(false, "原事件不可用，请重新选择")
    }
}

object WidgetResultPublisher {
    /** Shows the result as a toast on the main thread; the receiver calls this from its executor. */
    fun publish(context: Context, noteId: Int, result: CheckInResult) {
        Log.d("WidgetResultPublisher", "noteId=$noteId success=${result.success}")
        // Toast must be shown from a looper thread, so posting to the main looper lets publish be
        // called from any thread.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show() }
    }
}
