/*
 * Builds a labelled dropdown form field from a Select spec. A placeholder entry is inserted at
 * position 0, showing the hint or a default text when the hint is empty, so every real value sits
 * one position later than in descrView.listValue. Validation and getData treat position 0 as no
 * choice, setData maps a stored id back to its shifted position, and setRemark makes a remark text
 * visible.
 */
package app.register.field

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import rhen.taxiandroid.ngui.databinding.SelectViewBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.Select
import rhen.taxiandroid.register.spec.SelectValue

class SelectView @JvmOverloads constructor(
    context: Context,
    val descrView: Select,
    attributeSet: AttributeSet? = null
) : LinearLayout(context, attributeSet), FormElement {

    private val binding = SelectViewBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        binding.label.text = "${descrView.name}:"
        // Copies listValue so inserting the placeholder leaves the spec's own list unchanged.
        val lv = mutableListOf<SelectValue>().apply { addAll(descrView.listValue) }
        lv.add(0, SelectValue("", "-- ${if (TextUtils.isEmpty(descrView.hint)) "Не выбрано" else descrView.hint} --"))
        binding.spinner.adapter = SelectAdapter(context, android.R.layout.simple_spinner_item, lv).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        }
    }

    inner class SelectAdapter(context: Context, resource: Int, objects: MutableList<SelectValue>) : ArrayAdapter<SelectValue>(context, resource, objects) {
        /**
         * Both the closed spinner and the drop-down show SelectValue.value instead of
         * ArrayAdapter's default toString text.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = (super.getDropDownView(position, convertView, parent) as TextView).also {
            it.text = items[position].value
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = (super.getView(position, convertView, parent) as TextView).also {
            it.text = items[position].value
        }

        private val items: MutableList<SelectValue> = objects
    }

    /**
     * Subtracting 1 undoes the placeholder shift: spinner position 3 maps to listValue[2].
     */
    private val selectedItemValue: SelectValue
        get() = descrView.listValue[binding.spinner.selectedItemPosition -1]

    override fun validationMessage(): String = buildString {
        // With no choice, the label turns red and the field name plus a comma is returned for
        // joining with other messages; an empty string means valid.
        if(binding.spinner.selectedItemPosition == 0) {
            binding.label.setTextColor(Color.RED)
            append("${descrView.name}, ")
        }
    }

    override fun getData(): ElementData = if(binding.spinner.selectedItemPosition == 0) ElementData(descrView.id, null) else ElementData(descrView.id, selectedItemValue.id)
    /**
     * An id missing from listValue falls back to position 0, the placeholder; a match at index 2
     * selects position 3.
     */
    fun setData(value: ElementData) { binding.spinner.setSelection(descrView.listValue.find { v -> v.id == value.data }?.let {
            descrView.listValue.indexOf(it) + 1
        } ?: 0) }

    override fun resetErrorState() {
        // Puts the label back to black after validationMessage turned it red.
        binding.label.setTextColor(Color.BLACK)
    }

    fun setRemark(remark: String) {
        binding.remark.text = remark
        binding.remark.visibility = View.VISIBLE
    }

}
