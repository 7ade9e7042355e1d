/*
 * Shows an optional check box whose caption comes from the Check spec and which never fails
 * validation. It only records the checked state as a Boolean under the spec id, and
 * resetErrorState still sets the caption back to black.
 */
package app.register.field

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.CheckLayoutBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.Check

@SuppressLint("ViewConstructor")
class CheckView(context: Context, val descrView: Check, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {
    private val binding = CheckLayoutBinding.inflate(LayoutInflater.from(context), this, true)
    init {
        binding.checkBox.text = descrView.text
    }

    override fun validationMessage(): String {
        // Always returns an empty message, so this element never blocks the form.
        return ""
    }

    override fun resetErrorState() {
        binding.checkBox.setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        return ElementData(descrView.id, binding.checkBox.isChecked)
    }

    fun setData(obj: ElementData){
        // Null or non-Boolean data unchecks the box.
        binding.checkBox.isChecked = (obj.data as? Boolean) ?: false
    }

    fun setRemark(remark:String){
        binding.tvRemark.text = remark
        binding.tvRemark.visibility = View.VISIBLE
    }

}
