/*
 * Shows a check box whose caption comes from the CheckAgree spec and requires it to be ticked.
 * validationMessage paints the caption red and returns a message while the box is unchecked, and
 * resetErrorState turns it black again. getData and setData carry the checked state as a Boolean
 * under the spec id.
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
import rhen.taxiandroid.register.spec.CheckAgree

@SuppressLint("ViewConstructor")
class AgreeCheckView(context: Context, val descrView: CheckAgree, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {
    private val binding = CheckLayoutBinding.inflate(LayoutInflater.from(context), this, true)
    init {
        binding.checkBox.text = descrView.text
    }

    /**
     * An empty string means the box passed; a non-empty one ends with ", " so it can be joined
     * with other text.
     */
    override fun validationMessage(): String {
        if(!binding.checkBox.isChecked) {
            binding.checkBox.setTextColor(Color.RED)
            return "отметить \"" + descrView.text + "\", "
        }
        return ""
    }

    override fun resetErrorState() {
        binding.checkBox.setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        return ElementData(descrView.id, binding.checkBox.isChecked)
    }

    fun setData(obj: ElementData){
        // Anything other than a Boolean, including null, leaves the box unchecked.
        binding.checkBox.isChecked = (obj.data as? Boolean) ?: false
    }

    fun setRemark(remark:String){
        binding.tvRemark.text = remark
        binding.tvRemark.visibility = View.VISIBLE
    }

}
