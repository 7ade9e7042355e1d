/*
 * A VIN field checked against the InputVehicleVin spec, using the field's hint as its name in
 * messages. A blank required field turns the hint red, and a non-blank value that fails valid
 * turns the entered text red. resetErrorState returns the hint to gray and the text to black. Data
 * travels as the field text under the spec id.
 */
package app.register.field

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.VinLayoutBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputVehicleVin
import java.util.Locale

@SuppressLint("ViewConstructor")
class VinInputView(context: Context, val descrView: InputVehicleVin, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {
    private val binding = VinLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    val edVin: EditText
        get() {
            return binding.edVin
        }

    override fun validationMessage(): String {
        val message = StringBuilder()
        // Validation sees trimmed, upper-cased text, so lowercase input can pass, yet getData
        // returns the text as typed.
        var text = binding.edVin.text.toString().trim().uppercase(Locale.getDefault())

        if(descrView.required && text == ""){
            message.append(binding.edVin.hint.toString() + ", ")
            // This case colours the hint, not the label, because the field is empty and only the
            // hint is visible.
            binding.edVin.setHintTextColor(Color.RED)
        }
        else if(text != "") {
            if(!descrView.valid(text)){
                binding.edVin.setTextColor(Color.RED)
                message.append(binding.edVin.hint.toString() + " введен некорректно, ")
            }
        }
        return message.toString()
    }

    override fun resetErrorState() {
        binding.edVin.setHintTextColor(Color.GRAY)
        binding.edVin.setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        return ElementData(descrView.id, binding.edVin.text.toString())
    }

    fun setData(obj: ElementData){
        // Null or non-text data clears the field.
        binding.edVin.setText((obj.data as? CharSequence) ?: "")
    }

    fun setRemark(remark:String){
        binding.tvRemark.text = remark
        binding.tvRemark.visibility = View.VISIBLE
    }
}
