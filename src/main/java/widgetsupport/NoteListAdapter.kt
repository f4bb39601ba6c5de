/*
 * Backs the note picker list: each note becomes a one-line text row, and the note id serves as the
 * item id.
 */
package widgetsupport

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/** One row a note: its icon and title. */
class NoteListAdapter(private val notes: List<CheckInNote>) : BaseAdapter() {
    override fun getCount(): Int = notes.size

    override fun getItem(position: Int): CheckInNote = notes[position]

    override fun getItemId(position: Int): Long = notes[position].noteId.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused when it is a TextView; otherwise the platform one-line layout
        // is inflated.
        val row = convertView as? TextView
            ?: LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        // An icon that is empty or only whitespace is replaced by a default glyph.
        row.text = "${notes[position].icon.ifBlank { "📝" }} ${notes[position].title}"
        return row
    }
}
