/*
 * Shows a list of address records as bold two-line buttons, one per row, and hands the tapped
 * record to the chooser given at creation. The factory builds the adapter and sets its records.
 * getView stores each record in its button's tag, and the click handler reads it back from there
 * to call the chooser.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.AddressRecord

class AddressAdapter private constructor(
        private val activity: Activity,
        private val session: Session,
        private val chooser: AddressChooser
) : BaseAdapter() {

    /**
     * Replaced as a whole by create; the row count and the row labels both follow this list's
     * size.
     */
    private var records: List<AddressRecord> = ArrayList()
    private val navApps: NavAppAdapter = NavAppAdapter.create(activity, session)

    override fun getCount(): Int {
        return records.size
    }

    override fun getItem(i: Int): Any {
        return records[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, viewgroup: ViewGroup): View {
        val r = getItem(i) as AddressRecord

        // Row 0 is labeled as the origin and later rows as destinations, which are numbered only
        // when there are three or more records. With 3 records, rows 1 and 2 read "Куда 1:" and
        // "Куда 2:"; with 2 records, row 1 reads plain "Куда:".
        val desc = if (i == 0)
            "Откуда:"
        else
            if (records.size > 2) "Куда $i:" else "Куда:"

        // Recycled views are cast to Button; every property is set again below, so a reused button
        // shows the current row.
        val b = if (view == null) {
            val b = Button(activity)
            b.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
            b
        } else {
            view as Button
        }
        b.setTypeface(null, Typeface.BOLD)
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        b.text = "$desc ${r.name}"
        b.minLines = 2
        b.tag = r
        // The listener is reattached on each bind and finds the record through the tag, not
        // through the row position.
        b.setOnClickListener { v -> onAddressClick(this, v) }

        return b
    }

    companion object {

        fun create(act: Activity, list: List<AddressRecord>, session: Session, addressChooser: AddressChooser): AddressAdapter {
            val adapter = AddressAdapter(act, session, addressChooser)
            adapter.records = list
            return adapter
        }

        private fun onAddressClick(adapter: AddressAdapter, v: View?) {
            val r = (v as Button).tag as AddressRecord
            adapter.chooser.onAddressChosen(r)
        }
    }

    interface AddressChooser {
        fun onAddressChosen(record: AddressRecord)
    }

}
