/*
 * Lists the tariffs from prefs as full-width buttons in a single-column grid and returns the
 * chosen one to the caller. setupList turns each (idx, name) pair into a TariffItem and hands the
 * list to TariffAdapter. It shows an empty-list notice when there are no tariffs. A button click
 * packs the item's fields into a RESULT_OK intent and finishes; the cancel button finishes without
 * setting a result.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Toast
import rhen.taxiandroid.ngui.databinding.FrmButtonListBinding

class frmButtonList : BaseActivity<FrmButtonListBinding>(ButtonListInflater) {
    /**
     * date and caption are vals initialised to "", so they are always empty. As a result, label
     * equals body, and the "caption" and "date" extras are empty strings.
     */
    inner class TariffItem {
        var idx: Int = 0
        val date: String = ""
        val caption: String = ""
        var body: String = ""

        val label: String
            get() = if ("" == date) body else "$date - $body"
    }

    inner class TariffAdapter(private val context: Context) : BaseAdapter() {
        /**
         * This must be assigned before the grid queries the adapter, or an
         * UninitializedPropertyAccessException is thrown. setupList assigns it before attaching
         * the adapter.
         */
        lateinit var buttonList: List<TariffItem>

        override fun getItem(position: Int): TariffItem {
            return buttonList[position]
        }

        override fun getCount(): Int {
            return buttonList.size
        }

        /**
         * Every row reports id 0. Clicks locate their item through the button tag instead.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * Recycled views are cast to Button. That holds because this adapter only ever creates
         * Buttons.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val button: Button
            if (convertView == null) {
                button = Button(context)
                val params = AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                button.layoutParams = params
            } else {
                button = convertView as Button
            }
            button.text = buttonList[position].label
            // A recycled button still carries its old position, so the tag must be reset on every
            // bind for onButtonClick to pick the right item.
            button.tag = position
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            button.minLines = 2
            // A new listener replaces the previous one on each bind.
            button.setOnClickListener { v ->
                onButtonClick(
                    this@TariffAdapter,
                    this@frmButtonList,
                    v
                )
            }
            return button
        }

        /**
         * It reads the tag back as an index into buttonList and returns the item's fields as
         * result extras. It then finishes through adapter.context, which is this activity as
         * passed in setupList.
         */
        private fun onButtonClick(adapter: TariffAdapter, activity: frmButtonList, v: View) {
            val index = (v as Button).tag as Int
            val item = adapter.buttonList[index]
            val idx = item.idx
            val intent = Intent()
            intent.putExtra("caption", item.caption)
            intent.putExtra("idx", item.idx)
            intent.putExtra("body", item.body)
            intent.putExtra("date", item.date)
            activity.setResult(Activity.RESULT_OK, intent)
            (adapter.context as Activity).finish()
        }
    }

    private fun setupList() {
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        val params = binding.buttonGrid.layoutParams
        // The grid takes 85% of the display height; for example, 1920 px gives 1632 px.
        params.height = (displaymetrics.heightPixels * 0.85).toInt()
        params.width = displaymetrics.widthPixels
        binding.buttonGrid.layoutParams = params
        binding.buttonGrid.numColumns = 1
        val ad = TariffAdapter(this)
        val ti = ArrayList<TariffItem>()
        // Each tariff entry destructures as (idx, name). The name becomes the button body.
        val tariffs = ((applicationContext as TaxiApplication).prefs.getTariffs())
        for ((idx, name) in tariffs) {
            val item = TariffItem()
            item.body = name
            item.idx = idx
            ti.add(item)
        }
        ad.buttonList = ti
        // An empty tariff list leaves the grid empty and shows the notice instead.
        if (ti.size > 0) {
            binding.emptyText.visibility = View.GONE
        } else {
            binding.emptyText.visibility = View.VISIBLE
            binding.emptyText.text = "НЕТ ДОСТУПНЫХ ТАРИФОВ"
        }
        binding.buttonGrid.adapter = ad
        // An item click only shows a toast with the button's text.
        binding.buttonGrid.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                showSelectedItem(
                    this@frmButtonList,
                    parent,
                    view,
                    position,
                    id
                )
            }
    }

    private fun showSelectedItem(
        acitivity: frmButtonList,
        @Suppress("UNUSED_PARAMETER") parent: AdapterView<*>?,
        view: View?,
        @Suppress("UNUSED_PARAMETER") position: Int,
        @Suppress("UNUSED_PARAMETER") id: Long
    ) {
        val toast = Toast.makeText(
            acitivity,
            "Выбран пункт списка: " + (view as Button).text,
            Toast.LENGTH_SHORT
        )
        toast.show()
    }

    fun onClickBtnCansel(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature has to be requested before content is set, so this call precedes
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setupList()
    }
}
