/*
 * A phone number field from the InputPhoneNumber spec that inserts dashes while the user types. A
 * TextWatcher compares the length before and after each change to detect growth. Validation paints
 * the label red and adds a message when required input is blank or non-blank text fails valid.
 * getData returns the text including any inserted dashes, and setData writes text back.
 */
package app.register.field

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.PhoneLayoutBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputPhoneNumber

@SuppressLint("ViewConstructor")
class PhoneInputView(context: Context, val descrView: InputPhoneNumber, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {
    private val binding = PhoneLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        // Appends a dash when typing makes the text 3 or 7 characters long
        val textWatcher = object : TextWatcher {
            // The length is captured before each edit so onTextChanged can tell growth from
            // deletion.
            private var lastLen = 0
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                lastLen =  binding.edInput.text.length
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val len = binding.edInput.text.length
                // Only growth triggers a dash, so deleting back to length 3 or 7 adds none. Typing
                // 1 to 6 gives "123-456-". A paste that jumps past 3 or 7 in one step adds no
                // dash.
                if (lastLen < len) {
                    if(len == 3 || len == 7) {
                        // append re-enters the watcher, but the new length of 4 or 8 matches
                        // neither trigger, so it does not loop.
                        binding.edInput.append("-")
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        binding.edInput.addTextChangedListener(textWatcher)
    }

    val edInput: EditText
        get() {
            return binding.edInput
        }

    override fun validationMessage(): String {
        val message = StringBuilder()
        val text = binding.edInput.text.toString().trim()

        if(descrView.required && text == ""){
            message.append("Номер телефона, ")
            binding.tvLabel.setTextColor(Color.RED)
        }
        else if(text != "") {
            if(!descrView.valid(text)){
                binding.tvLabel.setTextColor(Color.RED)
                message.append("Номер телефона введен некорректно, ")
            }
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
        // setText also passes through the watcher, so restoring a 3- or 7-character value into a
        // shorter field gets a dash appended; "123" becomes "123-".
        binding.edInput.setText((obj.data as? CharSequence) ?: "")
    }

    fun setRemark(remark:String){
        binding.tvRemark.text = remark
        binding.tvRemark.visibility = View.VISIBLE
    }

}
