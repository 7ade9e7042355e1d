/*
 * Builds a labelled numeric field from the InputNumber spec. The label is the spec name plus a
 * colon, the hint comes from the spec, and the keyboard allows decimals unless scale is zero.
 * Validation only checks that a required field isn't blank, painting the label red and naming the
 * field in the message. Data travels as the raw text under the spec id.
 */
package app.register.field

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.NumberLayoutBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputNumber

@SuppressLint("ViewConstructor")
class NumberInputView(context: Context, val descrView: InputNumber, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {
    private val binding = NumberLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        binding.tvLabel.text = descrView.name + ":"
        binding.edInput.hint = descrView.hint
        // A scale of 0 gives an integer keypad; any other value, including a negative one, adds
        // the decimal flag, so with scale 2 the user can type a decimal point.
        if (descrView.scale == 0) {
            binding.edInput.inputType = InputType.TYPE_CLASS_NUMBER
        }else{
            binding.edInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

    }

    val edInput: EditText
        get() {
            return binding.edInput
        }

    override fun validationMessage(): String {
        val message = StringBuilder()
        // Only emptiness is checked; the text is never parsed here, so the number of decimal
        // places and the range are not enforced.
        if(descrView.required && binding.edInput.text.toString().trim() == ""){
            message.append(descrView.name + ", ")
            binding.tvLabel.setTextColor(Color.RED)
        }
        return message.toString()
    }

    override fun resetErrorState() {
        binding.tvLabel.setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        return ElementData(descrView.id, binding.edInput.text.toString())
    }

    fun setData(obj: ElementData){
        // Null or non-text data clears the field.
        binding.edInput.setText((obj.data as? CharSequence) ?: "")
    }

    fun setRemark(remark:String){
        binding.tvRemark.text = remark
        binding.tvRemark.visibility = View.VISIBLE
    }

}
